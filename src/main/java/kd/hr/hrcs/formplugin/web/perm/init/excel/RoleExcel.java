package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The rows of the five sheets of the role-permission workbook, by sheet key (importRoleList, importRoleFunc,
 * importRoleDim, importRoleDataRange, importRoleFp): each row maps a column's field key to its text. The
 * dimension columns of the dimension and data range sheets come with them.
 */
public class RoleExcel {
    private final Map<String, List<Map<String, String>>> rows = new HashMap<>(8);
    private final List<DimColumn> dims = new ArrayList<>();

    public List<Map<String, String>> getRows(String sheetKey) {
        return rows.computeIfAbsent(sheetKey, key -> new ArrayList<>());
    }

    public List<DimColumn> getDims() {
        return dims;
    }

    /**
     * A dimension: its number and name, and for an org team dimension its struct projects (number, name); on the
     * data range sheet such a dimension has a column per struct project, keyed dimNumber#projectNumber.
     */
    public record DimColumn(String number, String name, List<Pair<String, String>> structProjects) {
    }
}
