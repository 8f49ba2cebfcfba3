package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's filter builder: turns a saved condition's rows into one QFilter, each
 * row joined to the ones before by its logic; several values make an in-list.
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = row.getValue() == null || row.getValue().isEmpty() ? null
                    : row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue();
            QFilter next = new QFilter(row.getFieldName(), row.getCompareType(), value);
            if (filter == null) {
                filter = next;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(next);
            } else {
                filter.and(next);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
