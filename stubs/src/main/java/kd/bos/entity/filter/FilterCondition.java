package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's saved filter condition: its rows, read from JSON {"filterRow": [...]}. */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
