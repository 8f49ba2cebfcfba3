package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;
import kd.bos.store.MemoryStore.QueryResult;

/**
 * Stand-in of the platform's query service over the in-memory store: rows of the selected field
 * paths (keyed by the selected name or alias), as plain objects or as a row set.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return rows(entityName, MemoryStore.query(entityName, selectFields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.queryIds(entityName, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.queryIds(entityName, filters, orderBy, top);
    }

    /** The query's rows as a row set, each column typed from its values (or the entity's data). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        QueryResult result = MemoryStore.query(entityName, selectFields, filters, orderBy, top);
        Field[] fields = new Field[result.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(result.names.get(i), columnType(entityName, result, i));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] row : result.rows) {
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * A column's type is guessed from the values it holds. If all are null, it falls back to the
     * first stored sample of the path, and after that to the path's name or reference kind. So an
     * all-null plain field comes out as StringType. A database row set instead types each column
     * from the field's declared column type.
     */
    private static DataType columnType(String entityName, QueryResult result, int column) {
        String path = result.paths.get(column);
        String name = result.names.get(column);
        DataType type = null;
        for (Object[] row : result.rows) {
            type = wider(type, row[column]);
        }
        if (type == null) {
            type = wider(null, MemoryStore.sampleValue(entityName, path));
        }
        if (type != null) {
            return type;
        }
        boolean idName = path.equals("id") || path.endsWith(".id") || name.endsWith("id");
        return idName || MemoryStore.isReference(entityName, path) ? DataType.LongType : DataType.StringType;
    }

    private static DataType wider(DataType type, Object value) {
        DataType own = value == null ? null
                : value instanceof Long ? DataType.LongType
                : value instanceof Integer || value instanceof Short ? DataType.IntegerType
                : value instanceof BigDecimal || value instanceof Double || value instanceof Float ? DataType.BigDecimalType
                : value instanceof String ? DataType.StringType
                : value instanceof Boolean ? DataType.BooleanType
                : value instanceof Date ? DataType.DateType
                : DataType.AnyType;
        if (type == null || own == null || type == own) {
            return type == null ? own : type;
        }
        boolean numbers = (type == DataType.LongType || type == DataType.IntegerType || type == DataType.BigDecimalType)
                && (own == DataType.LongType || own == DataType.IntegerType || own == DataType.BigDecimalType);
        if (numbers) {
            return type == DataType.BigDecimalType || own == DataType.BigDecimalType ? DataType.BigDecimalType : DataType.LongType;
        }
        return DataType.AnyType;
    }

    private static DynamicObjectCollection rows(String entityName, QueryResult result) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String name : result.names) {
            rowType.learn(name, null);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.values().put(result.names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }
}
