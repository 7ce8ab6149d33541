/*
 * Builds an XLSX workbook from one stored permission-initialization record and hands its download
 * link to a form view. The static entry point creates a writer, fills four sheets in a fixed order
 * (user roles, custom-role data rules, base-data ranges and field permissions) and then flushes
 * the workbook under a localized file name. Each sheet has the same layout: a remark in row 0, a
 * hidden row 1 that holds field keys, caption rows, and then one data row per record entry. Two
 * constructor flags apply to every sheet. One adds a leading error column, and the other limits
 * output to entries that carry an error message. Cell styles are configured once in the
 * constructor and are fetched by key while the sheets are written.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimBean;
import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Each instance owns one workbook (the inherited wb field). addExcelContent must fill it before
 * flush is called. The role-sheet helpers share columnWidthMap, so one instance should build one
 * export at a time.
 */
public class RecordExcelWriter extends AbstractWriter {

    /**
     * Used only for progress messages while the user-role header is built.
     */
    private static final Log LOGGER = LogFactory.getLog(RecordExcelWriter.class);

    /**
     * When true, column 0 of every sheet holds the entry's error message and every other column
     * moves one place right through errorColNum.
     */
    private boolean showErrorMsg = false;

    /**
     * When false, each body loop skips entries whose error-message field is empty, so only failed
     * entries are written. Row indexes still advance only for written entries, so no blank rows
     * appear.
     */
    private boolean showAllRow = true;

    /**
     * Offset added to every column index. It is 0 without the error column and 1 with it, and only
     * the constructor sets it. For example, with errors shown the work-number column is index 1
     * and the role-name column is index 6.
     */
    private int errorColNum = 0;

    /**
     * Dimension data-source value that marks org-team dimensions. These dimensions are sorted
     * ahead of the others and get a two-level caption (dimension name over structure-project
     * name).
     */
    private static final String DIM_ORGTEAM_TYPE = "orgteam";

    /**
     * Style registry bound to this workbook. The constructor configures the keyed styles
     * ("header", "header-center", "body-common1", "body-redfont"), and the sheet writers later
     * look them up by the same keys.
     */
    private ExportSheetStyle styles;

    /**
     * 12-point font created in the constructor, set on the common body style and exposed through
     * getOriginalFont.
     */
    private final Font originalFont;

    /**
     * Maps a column index to the longest caption byte length seen for that column. Only the
     * user-role sheet uses it, and addUserRoleSheet replaces it with a fresh map, so widths never
     * carry over to other sheets.
     */
    private Map<Integer, Integer> columnWidthMap;

    //实体和字段名称映射关联关系
    Map<String, Map<String, String>> entityFieldNameMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Entry point: builds the whole workbook for one record and starts the browser download. The
     * flags decide whether the error column appears and whether only failed entries are listed.
     */
    public static void downloadRecordExcel(Long recordId, String recordNumber
            , boolean showErrorMsg, boolean showAllRow, IFormView view) {
        // The flags must be given at construction because the constructor derives errorColNum from
        // showErrorMsg before any sheet is written.
        RecordExcelWriter writer = new RecordExcelWriter(showErrorMsg, showAllRow);
        writer.addExcelContent(recordId);
        // The record number replaces the %s placeholder in the localized file-name pattern.
        String fileName = ResManager.loadKDString("用户权限_%s", "PermInitRecordList_2",
                "hrmp-hrcs-formplugin", recordNumber);
        // flush must follow addExcelContent, because the workbook holds only the sheets written
        // before it. The second argument is passed as the literal product 60 * 6 * 20 = 7200.
        String excelUrl = writer.flush(fileName, 60 * 6 * 20);

        // The URL returned by flush goes straight to the view, so no file is kept or returned by
        // this method.
        view.download(excelUrl);
    }

    /**
     * Returns a readable field name for a property key of an entity. Each entity's metadata is
     * parsed once and cached in entityFieldNameMap. If no name is found, the key itself is
     * returned so the cell is never left blank.
     */
    private String getEntityFieldName(String entityNumber,String propKey){
        // With no entity number there is no metadata to consult, so the raw key is shown as it is.
        if(ObjectUtils.isEmpty(entityNumber)){
            return propKey;
        }
        Map<String, String> fieldMap = entityFieldNameMap.get(entityNumber);
        // On a cache miss, the entity's property list is parsed and stored. An entity whose parsed
        // map comes out empty is parsed again on every call, because an empty entry cannot be told
        // apart from a missing one here.
        if (MapUtils.isEmpty(fieldMap)) {
            MainEntityType mainEntityType =  EntityMetadataCache.getDataEntityType(entityNumber);
            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
            // Maps field_id to field_name. On a duplicate field_id, the merge function returns its
            // second argument, which is the value met later in the stream, so the last duplicate
            // wins.
            fieldMap = (Map) customQuery.parseProperty(mainEntityType).stream()
                    .collect(Collectors.toMap(it -> it.get("field_id"),
                    it -> it.get("field_name"),
                    (newVal, oldVal) -> oldVal));
            entityFieldNameMap.put(entityNumber,fieldMap);
        }
        // Falls back to the key when the property is not in the map or its name is empty. For
        // example, a key absent from the parsed list is written as the key text itself.
        String propName = fieldMap.get(propKey);
        return HRStringUtils.isEmpty(propName) ? propKey : propName;
    }

    /**
     * Exposes the shared 12-point body font to the inherited writer code.
     */
    @Override
    public Font getOriginalFont() {
        return originalFont;
    }

    /**
     * Sets the two flags, creates the workbook and configures every keyed style before any sheet
     * is written. The sheet writers only fetch these styles by key and do not restyle them.
     */
    public RecordExcelWriter(boolean showErrorMsg, boolean showAllRow) {
        this.showErrorMsg = showErrorMsg;
        this.showAllRow = showAllRow;
        // A single leading error column shifts every other column by exactly one.
        if (showErrorMsg) {
            errorColNum = 1;
        }

        // A row-access window of -1 keeps every row in memory instead of flushing older rows to
        // disk. Earlier rows such as the hidden key row and the caption rows therefore stay
        // reachable while later rows are written. Temporary files are stored compressed.
        wb = new SXSSFWorkbook(-1);
        wb.setCompressTempFiles(true);
        styles = new ExportSheetStyle(wb, null);
        // Created before the body styles so both common data cells and getOriginalFont use this
        // same font object.
        originalFont = wb.createFont();
        originalFont.setFontHeightInPoints((short) 12);
        // title
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle)styles.getTitleStyle();
        Font tipsFont = tipsCellStyle.getFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short) 12);

        // 通用-标题样式
        XSSFCellStyle headerCellStyle = (XSSFCellStyle)styles.getTitleStyle("header");
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        headerCellStyle.setBorderTop(BorderStyle.THIN);
        headerCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        Font headerCellFont = headerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short) 12);

        //通用--必填项标题
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle)styles.getTitleMustInputStyle();
        headerMustInputCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        headerMustInputCellStyle.setBorderTop(BorderStyle.THIN);
        headerMustInputCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderRight(BorderStyle.THIN);
        headerMustInputCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderBottom(BorderStyle.THIN);
        headerMustInputCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerMustInputCellStyle.setBorderLeft(BorderStyle.THIN);
        headerMustInputCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        Font headerMustInputFont = headerMustInputCellStyle.getFont();
        headerMustInputFont.setBold(true);
        headerMustInputFont.setFontHeightInPoints((short) 12);
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());

        // 通用-居中标题样式
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle)styles.getTitleStyle("header-center");
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241), null));
        headerCenterCellStyle.setBorderTop(BorderStyle.THIN);
        headerCenterCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderRight(BorderStyle.THIN);
        headerCenterCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCenterCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setBorderLeft(BorderStyle.THIN);
        headerCenterCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        headerCenterCellStyle.setAlignment(HorizontalAlignment.CENTER);
        Font headerCenterCellFont = headerCenterCellStyle.getFont();
        headerCenterCellFont.setBold(true);
        headerCenterCellFont.setFontHeightInPoints((short) 12);

        // 通用-默认内容样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
        commonCellStyle1.setFont(originalFont);
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);

        // 通用-红字样式
        CellStyle redFontCellStyle = styles.getTextStyle("body-redfont");
        redFontCellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        redFontCellStyle.setBorderTop(BorderStyle.THIN);
        redFontCellStyle.setBorderRight(BorderStyle.THIN);
        redFontCellStyle.setBorderBottom(BorderStyle.THIN);
        redFontCellStyle.setBorderLeft(BorderStyle.THIN);
        // A separate font object is created so that coloring it red does not change originalFont,
        // which the common body style also uses.
        Font redFont = wb.createFont();
        redFont.setFontHeightInPoints((short) 12);
        redFont.setColor(IndexedColors.RED.getIndex());
        redFontCellStyle.setFont(redFont);
    }

    /**
     * Loads the record by id and writes its four entry collections as four sheets. The call order
     * here fixes the order of the sheet tabs in the workbook.
     */
    public void addExcelContent(Long recordId) {
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordDyna = permInitRecordHelper.loadDynamicObject(new QFilter("id", "=", recordId));
        // An unknown id stops the export with a business exception that names the id, before any
        // sheet is created.
        if (recordDyna == null) {
            throw new KDBizException("PermInitRecord not exist. recordId=" + recordId);
        }

        // 用户角色导入
        addUserRoleSheet(recordDyna);

        // 用户自定义角色数据规则
        addUserDataRuleSheet(recordDyna);

        // 用户自定义角色基础资料数据范围
        addUserBaseDataRangeSheet(recordDyna);

        // 用户自定义角色字段权限
        addUserFieldSheet(recordDyna);
    }

    /**
     * 用户角色
     *
     * @param recordDyna
     */
    private void addUserRoleSheet(DynamicObject recordDyna) {
        // A fresh width map is needed because cacheColumnWidth fills it while the header is built,
        // and the widths are applied at the end of this method.
        this.columnWidthMap = new HashMap<>(16);

        String sheetName = ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin");
        // Sheet names come from localized strings, so each of the four sheets is created once per
        // workbook with a distinct name.
        SXSSFSheet sheet = wb.createSheet(sheetName);

        // The global validity-time switch adds two date columns. The same flag is passed to both
        // header and body so that their columns line up.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        DynamicObjectCollection userDimEntryColl = recordDyna.getDynamicObjectCollection("userdimentry");

        // Collects one DimBean per distinct dimension across all entries, in first-seen order.
        // Whether two values count as the same dimension depends on DimBean's own equality.
        Set<DimBean> dimBeanSet = Sets.newLinkedHashSetWithExpectedSize(16);
        for (DynamicObject userDimEntry : userDimEntryColl) {
            DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
            for (DynamicObject dimValDyna : dimValSubEntryColl) {
                DimBean dimBean =
                    new DimBean(dimValDyna.getLong("dim_dimension.id"), dimValDyna.getString("dim_dimension.number"),
                        dimValDyna.getString("dim_dimension.name"));
                dimBean.setDimType(dimValDyna.getString("dim_dimension.datasource"));
                dimBean.setOtClassifyId(dimValDyna.getLong("dim_otclassify.id"));
                dimBean.setOtClassifyName(dimValDyna.getString("dim_otclassify.name"));
                dimBean.setStructProjectNumber(dimValDyna.getString("dim_structproject.number"));
                dimBean.setStructProjectName(dimValDyna.getString("dim_structproject.name"));
                dimBeanSet.add(dimBean);
            }
        }

        List<DimBean> dimBeanList = Lists.newArrayList(dimBeanSet);
        // Sorts org-team dimensions first, then orders within each kind. The result fixes the
        // left-to-right order of the dimension columns.
        Collections.sort(dimBeanList, (o1, o2) -> {
            // One side org-team and the other not: the org-team bean comes first, whatever the
            // numbers are.
            if (HRStringUtils.equals(o1.getDimType(), DIM_ORGTEAM_TYPE) && !HRStringUtils.equals(o2.getDimType(), DIM_ORGTEAM_TYPE))
                return -1;

            if (!HRStringUtils.equals(o1.getDimType(), DIM_ORGTEAM_TYPE) && HRStringUtils.equals(o2.getDimType(), DIM_ORGTEAM_TYPE))
                return 1;

            // Two org-team beans are ordered by structure-project number, compared
            // case-sensitively. For example, "P01" sorts before "P02".
            if (HRStringUtils.equals(o1.getDimType(), DIM_ORGTEAM_TYPE) && HRStringUtils.equals(o2.getDimType(), DIM_ORGTEAM_TYPE))
                return o1.getStructProjectNumber().compareTo(o2.getStructProjectNumber());

            // All other dimensions are ordered by dimension number, ignoring case. For example,
            // "dept" sorts before "Post".
            return o1.getDimNumber().compareToIgnoreCase(o2.getDimNumber());
        });

        // The header must run before the body, because the header stores each DimBean's column
        // index and the body writes dimension values at those indexes.
        addUserRoleHeader(sheet, enableValidateTime, dimBeanList);

        // The body reuses the same sorted bean list, so data cells fall under the captions the
        // header just placed.
        addUserRoleBody(sheet, enableValidateTime, userDimEntryColl, dimBeanList);

        // The cached byte length is converted to POI's 1/256-character width units. A 7-byte
        // caption gives 7 * 256 = 1792.
        sheet.trackAllColumnsForAutoSizing();
        columnWidthMap.forEach((key, value) -> sheet.setColumnWidth(key, value * 256));
    }

    /**
     * Lays out the role sheet's header. Row 0 holds the remark, row 1 holds hidden field keys, and
     * rows 2 to 4 hold captions that span all three rows for fixed columns. For dimension columns,
     * the captions split into a group label and a sub-label.
     */
    private void addUserRoleHeader(SXSSFSheet sheet, boolean enableValidateTime, List<DimBean> dimBeanList) {
        LOGGER.info("Begin  addMemberRoleHeader.");
        // init title
        String sheetRemark = ResManager.loadKDString(
            "说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求",
            "PermSheetHelper_5", "hrmp-hrcs-formplugin");
        // The remark sits alone in the first cell of row 0, using the bold title style.
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), sheetRemark);

        // Row 1 receives machine-readable keys, one per column, in the same order as the visible
        // captions below them.
        LOGGER.info("Begin  addMemberRoleHeader 2.");
        // 隐藏处理FIELD_NAME
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");
        // Keys after the six fixed columns depend on the date switch. For example, without the
        // error column and with dates on, starttime is index 6, endtime 7, datascope 8, butype 9
        // and buorg 10, and dimension columns start at 11.
        int secondRowCurColumnIndex = errorColNum + 6;
        if (enableValidateTime) {
            addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("starttime");
            addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("endtime");
        }
        addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("datascope");
        addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("butype");
        addCellRegion(sheet, 1, secondRowCurColumnIndex++).setCellValue("buorg");
        // The key row stays in the file but is hidden from the user.
        getRow(sheet, 1).setHidden(true);

        LOGGER.info("Begin addMemberRoleHeader3.");
        // These styles were configured in the constructor under these keys.
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");

        //错误原因
        if (showErrorMsg) {
            // The error-reason caption spans rows 2 to 4 in column 0, matching the height of the
            // other fixed captions.
            addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, mustCellStyle
                    , ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0",
                            "hrmp-hrcs-formplugin"));
        }

        //工号
        String content = ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin");
        // Each fixed caption is merged across rows 2 to 4 of its single column. Its text length is
        // recorded so the column can later be widened to fit.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum, errorColNum, mustCellStyle, content);
        cacheColumnWidth(errorColNum, content);

        //姓名
        content = ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 1, errorColNum + 1, cellStyle, content);
        cacheColumnWidth(errorColNum + 1, content);

        //HR管理组织编码
        content = ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 2, errorColNum + 2, mustCellStyle, content);
        cacheColumnWidth(errorColNum + 2, content);

        //HR管理组织名称
        content = ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 3, errorColNum + 3, cellStyle, content);
        cacheColumnWidth(errorColNum + 3, content);

        //角色编码
        content = ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 4, errorColNum + 4, mustCellStyle, content);
        cacheColumnWidth(errorColNum + 4, content);

        //角色名称
        content = ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, errorColNum + 5, errorColNum + 5, cellStyle, content);
        cacheColumnWidth(errorColNum + 5, content);

        // Starts at the same index as the hidden-key counter and advances in the same sequence, so
        // each caption stays directly above its key.
        int thirdRowCurColumnIndex = errorColNum + 6;
        if (enableValidateTime) {
            //有效开始日期
            content = ResManager.loadKDString("*有效开始日期", "PermSheetHelper_12", "hrmp-hrcs-formplugin");
            // The date captions carry an extra text that states the accepted date formats, and
            // both date columns use the same text.
            addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
                ResManager.loadKDString("请按照YYYY-MM-DD、YYYY年MM月DD日或YYYY/MM/DD的格式输入有效期。",
                    "PermSheetHelper_17", "hrmp-hrcs-formplugin"));
            cacheColumnWidth(thirdRowCurColumnIndex, content);
            ++thirdRowCurColumnIndex;
            //有效结束日期
            content = ResManager.loadKDString("*有效结束日期", "PermSheetHelper_13", "hrmp-hrcs-formplugin");
            addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
                ResManager.loadKDString("请按照YYYY-MM-DD、YYYY年MM月DD日或YYYY/MM/DD的格式输入有效期。",
                    "PermSheetHelper_17", "hrmp-hrcs-formplugin"));
            cacheColumnWidth(thirdRowCurColumnIndex, content);
            ++thirdRowCurColumnIndex;
        }

        //数据范围属性
        content = ResManager.loadKDString("*数据范围属性", "PermSheetHelper_14", "hrmp-hrcs-formplugin");
        // The data-scope caption is required and carries the rule for choosing between the role's
        // own range and a custom range.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
            ResManager.loadKDString("如果下载的数据自带值，则表示角色只允许按当前值导入；\n" +
                    "如果下载的角色无值，则可选：与角色范围一致或自定义范围。",
                "PermSheetHelper_18", "hrmp-hrcs-formplugin"));
        cacheColumnWidth(thirdRowCurColumnIndex, content);
        ++thirdRowCurColumnIndex;

        //职能类型
        content = ResManager.loadKDString("*职能类型", "PermSheetHelper_15", "hrmp-hrcs-formplugin");
        // The function-type hint ends with the names from getFunctionTypeNames, one per line after
        // a newline.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, mustCellStyle, content,
            ResManager.loadKDString("下载的角色自动识别职能类型。\n" +
                    "如果同一个角色有多行记录，则表示角色有多个不同的职能类型。\n" +
                    "职能类型包括：", "PermSheetHelper_98", "hrmp-hrcs-formplugin")
                + "\n" + StringUtils.join(getFunctionTypeNames(), "\n"));
        cacheColumnWidth(thirdRowCurColumnIndex, content);
        ++thirdRowCurColumnIndex;

        //业务组织范围
        content = ResManager.loadKDString("业务组织范围", "PermSheetHelper_16", "hrmp-hrcs-formplugin");
        // The business-org range caption is optional in style, and its hint explains the
        // semicolon-separated values and the subordinate marker.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, cellStyle, content,
            ResManager.loadKDString("当“数据范围属性”为“自定义范围”时，业务组织范围必须填写。\n"
                    + "录入注意事项：\n"
                    + "1、可录入多个值，按分号分隔显示；\n"
                    + "2、名称非必录项；\n"
                    + "3、支持设置业务组织包含下级，特殊标记符号为<包含下级>。", "PermSheetHelper_20",
                "hrmp-hrcs-formplugin"));
        cacheColumnWidth(thirdRowCurColumnIndex, content);
        ++thirdRowCurColumnIndex;

        // Without any dimensions the header ends here, so no role-dimension caption or dimension
        // key is written.
        if (CollectionUtils.isEmpty(dimBeanList)) {
            return;
        }

        // 角色控权维度
        String roleDimStr = ResManager.loadKDString("角色控权维度", "PermSheetHelper_46", "hrmp-hrcs-formplugin");
        String roleDimTips = ResManager.loadKDString("当【数据范围属性=自定义范围】时，必须设置标色区域的角色控权维度", "PermSheetHelper_22",
            "hrmp-hrcs-formplugin");
        // A single dimension gets a plain cell rather than a merge, because POI rejects a merged
        // region that covers only one cell. With N dimensions, row 2 is merged across N columns.
        if (dimBeanList.size() == 1) {
            addCellRegionWithWhiteBorder(sheet, 2, thirdRowCurColumnIndex, centerCellStyle, roleDimStr, roleDimTips);
        } else {
            addMergedRegionWithWhiteBorder(sheet, 2, 2, thirdRowCurColumnIndex,
                thirdRowCurColumnIndex + dimBeanList.size() - 1, centerCellStyle, roleDimStr, roleDimTips);
        }

        // Separate cursor for the group labels in row 3. The cursor below assigns the per-column
        // cells.
        int otDimIndex = thirdRowCurColumnIndex;

        List<DimBean> orgTeamCollect = dimBeanList.stream()
            .filter(dimBean -> Objects.equals(dimBean.getDimType(), DIM_ORGTEAM_TYPE))
            .collect(Collectors.toList());
        List<DimBean> collect = dimBeanList.stream()
            .filter(dimBean -> !Objects.equals(dimBean.getDimType(), DIM_ORGTEAM_TYPE))
            .collect(Collectors.toList());

        // Groups org-team dimensions by name into a HashMap, so groups follow the map's iteration
        // order rather than the sorted order. Both loops below iterate this same map, so each
        // group label lands above its own columns.
        Map<String, List<DimBean>> boMap =
            orgTeamCollect.stream().collect(Collectors.groupingBy(DimBean::getDimName));

        for (Map.Entry<String, List<DimBean>> entry : boMap.entrySet()) {
            // A group with several structure projects gets a label merged across those columns in
            // row 3. For example, dimension A with projects P01 and P02 spans two columns, while
            // dimension B with one project gets a single cell.
            if (entry.getValue().size() > 1) {
                addMergedRegionWithWhiteBorder(sheet, 3, 3, otDimIndex, otDimIndex + entry.getValue().size() - 1,
                    cellStyle, entry.getKey());
            } else {
                addCellRegion(sheet, 3, otDimIndex, cellStyle, entry.getKey());
            }
            // Moves the label cursor past all columns of this group, so the next label starts
            // right after it.
            otDimIndex += entry.getValue().size();
        }

        for (Map.Entry<String, List<DimBean>> entry : boMap.entrySet()) {
            for (DimBean dimBean : entry.getValue()) {
                if (Objects.equals(dimBean.getDimType(), DIM_ORGTEAM_TYPE)) {
                    // Org-team columns show the structure-project name in row 4 under the group
                    // label from row 3.
                    addCellRegion(sheet, 4, thirdRowCurColumnIndex, cellStyle, dimBean.getStructProjectName());
                } else {
                    addMergedRegionWithWhiteBorder(sheet, 3, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, cellStyle,
                        dimBean.getDimName());
                }
                // The stored column index is what the body and the hidden-key loop use to place
                // values for this dimension.
                dimBean.setColumnIndex(thirdRowCurColumnIndex);
                thirdRowCurColumnIndex++;
            }
        }

        // Other dimensions follow all org-team columns, each with its name merged across rows 3
        // and 4.
        for (DimBean dimBean : collect) {
            if (Objects.equals(dimBean.getDimType(), DIM_ORGTEAM_TYPE)) {
                addCellRegion(sheet, 4, thirdRowCurColumnIndex, cellStyle, dimBean.getStructProjectName());
            } else {
                addMergedRegionWithWhiteBorder(sheet, 3, 4, thirdRowCurColumnIndex, thirdRowCurColumnIndex, cellStyle,
                    dimBean.getDimName());
            }
            dimBean.setColumnIndex(thirdRowCurColumnIndex);
            thirdRowCurColumnIndex++;
        }

        // The hidden key for an org-team column with a structure project is
        // "dimNumber#structProjectNumber". Other columns use dimNumber alone, as the template does.
        // This runs after every DimBean has its column index.
        for (DimBean dimBean : dimBeanList) {
            // For example, dimension number "org" with project "P01" gets the key "org#P01", while
            // a dimension without a project keeps just its number.
            if (HRStringUtils.equals(dimBean.getDimType(), DIM_ORGTEAM_TYPE) && HRStringUtils.isNotEmpty(dimBean.getStructProjectNumber())) {
                addCellRegion(sheet, 1, dimBean.getColumnIndex()).setCellValue(
                    dimBean.getDimNumber() + "#" + dimBean.getStructProjectNumber());
            } else {
                addCellRegion(sheet, 1, dimBean.getColumnIndex()).setCellValue(dimBean.getDimNumber());
            }
        }
    }

    /**
     * Resolves display names for every dimension value, then writes one row per entry from row 5
     * down. When an entry uses a custom range, its row includes the org range and one cell per
     * dimension.
     */
    private void addUserRoleBody(SXSSFSheet sheet, boolean enableValidateTime,
                                 DynamicObjectCollection userDimEntryColl, List<DimBean> dimBeanList) {
        //准备角色涉及的数据范围值
        Map<Long, List<String>> allDimValMap = Maps.newHashMapWithExpectedSize(16);

        // Keyed by dimension id, then by the raw dim_dimval string. A later value with the same
        // string in the same dimension replaces the earlier bean.
        Map<Long, Map<String, DimValueBean>> dimValBeanResult = Maps.newHashMapWithExpectedSize(16);

        //准备条件的名称
        Map<Long, String> allDynaCondNameMap = PermInitServiceHelper.getAllDynaCondNameMap();

        //准备条件的编号
        Map<Long, String> allDynaCondMapIdNumber = PermInitServiceHelper.getAllDynaCondMapIdNumber();

        // The first pass covers all entries, including those that showAllRow will later skip, so
        // name resolution happens in one batch.
        for (DynamicObject userDimEntry : userDimEntryColl) {
            DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
            for (DynamicObject dimValDyna : dimValSubEntryColl) {
                Long dimensionId = dimValDyna.getLong("dim_dimension.id");
                // Raw values are collected per dimension, repeats included, for the batch name
                // lookup in structDimInfo.
                List<String> dimValList = allDimValMap.get(dimensionId);
                if (dimValList == null) {
                    dimValList = Lists.newArrayListWithExpectedSize(16);
                    allDimValMap.put(dimensionId, dimValList);
                }
                dimValList.add(dimValDyna.getString("dim_dimval"));
                //打平
                boolean dim_containssub = dimValDyna.getBoolean("dim_containssub");
                String dim_valtype = dimValDyna.getString("dim_valtype");
                Long dim_dynacond = dimValDyna.getLong("dim_dynacond.id");

                DimValueBean dimValueBean = new DimValueBean();
                dimValueBean.setContainsSub(dim_containssub);
                dimValueBean.setValueType(dim_valtype);
                // For value type "2" the dynamic-condition id becomes the value, and the other
                // value types keep dim_dimval.
                if (HRStringUtils.equals("2", dim_valtype)) {
                    dimValueBean.setDynacondId(dim_dynacond);
                    dimValueBean.setDimVal(dim_dynacond.toString());
                } else {
                    dimValueBean.setDimVal(dimValDyna.getString("dim_dimval"));
                }

                // Creates the inner map on the first value seen for a dimension.
                Map<String, DimValueBean> stringDimValueBeanMap =
                    dimValBeanResult.computeIfAbsent(dimensionId, k -> Maps.newHashMapWithExpectedSize(16));
                stringDimValueBeanMap.put(dimValDyna.getString("dim_dimval"), dimValueBean);
            }
        }

        // Returns, per dimension id, a map from value to a pair. The code below reads the pair's
        // key as the name and its value as the code.
        Map<Long, Map<String, Pair<String, String>>> dimValNameResult =
            PermInitServiceHelper.structDimInfo(allDimValMap);

        //获取维度值的名称
        dimValBeanResult.forEach((key, value) -> value.forEach((subKey, subValue) -> {
            String valueType = subValue.getValueType();
            // For type "2", the map key is parsed with Long.valueOf before looking up the
            // condition name and number, so such keys must be numeric or a NumberFormatException
            // stops the export.
            if (HRStringUtils.equals("2", valueType)) {
                subValue.setDimValName(allDynaCondNameMap.get(Long.valueOf(subKey)));
                subValue.setDimValCode(allDynaCondMapIdNumber.get(Long.valueOf(subKey)));
            } else {
                // Other types take name and code from the batch result. When either lookup misses,
                // both stay null, and the display format then prints them as "null【null】".
                Map<String, Pair<String, String>> stringPairMap = dimValNameResult.get(key);
                if (null != stringPairMap) {
                    Pair<String, String> stringStringPair = stringPairMap.get(subKey);
                    if (null != stringStringPair) {
                        subValue.setDimValName(stringStringPair.getKey());
                        subValue.setDimValCode(stringStringPair.getValue());
                    }
                }
            }
        }));

        //通用-默认内容样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        // Data starts at row 5, right below the three caption rows 2 to 4.
        int curRowIndex = 5;
        for (DynamicObject userDimEntry : userDimEntryColl) {
            // When only failed entries are wanted, entries with an empty error message are skipped
            // without using up a row.
            if (!showAllRow) {
                if (HRStringUtils.isEmpty(userDimEntry.getString("dim_errormsg"))) {
                    continue;
                }
            }

            //错误信息
            if (showErrorMsg) {
                // The error message goes in column 0 in red. Column 0 is free only because
                // errorColNum is 1 in this mode.
                XSSFCellStyle redFontCellStyle = (XSSFCellStyle)styles.getTextStyle("body-redfont");
                addCellRegion(sheet, curRowIndex, 0, redFontCellStyle
                        , userDimEntry.getString("dim_errormsg"));
            }
            //用户工号
            addCellRegion(sheet, curRowIndex, errorColNum, commonCellStyle1
                    , userDimEntry.getString("dim_user.number"));
            //用户名称
            addCellRegion(sheet, curRowIndex, errorColNum + 1, commonCellStyle1
                    , userDimEntry.getString("dim_user.name"));
            //管理组织编码
            addCellRegion(sheet, curRowIndex, errorColNum + 2, commonCellStyle1
                    , userDimEntry.getString("dim_fileorg.number"));
            //管理组织名称
            addCellRegion(sheet, curRowIndex, errorColNum + 3, commonCellStyle1
                    , userDimEntry.getString("dim_fileorg.name"));
            //角色编码
            addCellRegion(sheet, curRowIndex, errorColNum + 4, commonCellStyle1
                    , userDimEntry.getString("dim_role.number"));
            //角色名称
            addCellRegion(sheet, curRowIndex, errorColNum + 5, commonCellStyle1
                    , userDimEntry.getString("dim_role.name"));
            // Follows the same column sequence as the header: six fixed columns, the optional date
            // pair, then data scope, function type and org range.
            int curColumnIndex = errorColNum + 6;
            if (enableValidateTime) {
                //有效区开始日期
                addCellRegion(sheet, curRowIndex, curColumnIndex++, commonCellStyle1
                        , formatDate(userDimEntry.getDate("dim_validstart")));
                //有效区结束日期
                addCellRegion(sheet, curRowIndex, curColumnIndex++, commonCellStyle1
                        , formatDate(userDimEntry.getDate("dim_validend")));
            }
            //数据范围属性
            String customEnable = userDimEntry.getString("dim_customenable");
            // "1" is shown as custom range, and any other value, including "0" or null, as
            // consistent with the role.
            addCellRegion(sheet, curRowIndex, curColumnIndex++, commonCellStyle1
                    , getCustomEnableStr(customEnable));

            //职能类型
            String number = userDimEntry.getString("dim_bucafunc.number");
            // Function number "11" is shown with a fixed localized label, and every other number
            // shows the function's stored name.
            if (HRStringUtils.equals(number, "11")) {
                addCellRegion(sheet, curRowIndex, curColumnIndex++, commonCellStyle1,
                            ResManager.loadKDString("HR管理组织","RecordExcelWriter_1",
                                    "hrmp-hrcs-formplugin"));
            } else {
                addCellRegion(sheet, curRowIndex, curColumnIndex++, commonCellStyle1,
                        userDimEntry.getString("dim_bucafunc.name"));
            }


            // Data scope "0" ends the row after the function type, leaving the org-range and
            // dimension columns empty.
            if (HRStringUtils.equals(customEnable, "0")) {
                curRowIndex++;
                continue;
            }

            //业务组织范围
            DynamicObjectCollection orgRangeColl = userDimEntry.getDynamicObjectCollection("dim_orgrange");
            // Optional JSON object from org id string to a flag. A flag of "1" appends the
            // include-subordinates marker to that org.
            String dim_orgcontainssubstr = userDimEntry.getString("dim_orgcontainssubstr");
            Map<String, String> orgRangeContainsSubMap = Maps.newHashMapWithExpectedSize(16);
            if (!HRStringUtils.isEmpty(dim_orgcontainssubstr)) {
                orgRangeContainsSubMap = SerializationUtils.fromJsonString(dim_orgcontainssubstr, Map.class);
            }

            // Builds one text per org as code【name】marker；. For example, an org with code 1001
            // whose flag is not "1" becomes "1001【name】；".
            List<String> orgRanges = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject orgRange : orgRangeColl) {
                //是否包含下级
                String isContainsSub = orgRangeContainsSubMap.get(String.valueOf(orgRange.getLong("fbasedataid_id")));
                String orgStr = String.format(ResManager.loadKDString("%1$s【%2$s】%3$s；",
                                "TemplateExcelWriter_1", "hrmp-hrcs-formplugin"),
                        orgRange.getString("fbasedataid.number"),
                        orgRange.getString("fbasedataid.name"),
                        HRStringUtils.equals("1", isContainsSub) ?
                                PermInitServiceHelper.getContainsSubText() : "");
                orgRanges.add(orgStr);
            }

            // Orgs are joined with the platform line separator, so each org appears on its own
            // line within the cell.
            String orgRangeFullStr = String.join(System.lineSeparator(), orgRanges);

            addCellRegion(sheet, curRowIndex, curColumnIndex++, commonCellStyle1
                    , orgRangeFullStr);

            //分组--分维度 角色控制维度
            DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
            // Groups this entry's values by "dimensionId_structProjectNumber". A null project
            // number turns into "null" both here and in the DimBean key, so dimensions without a
            // project still match, for example "1001_null".
            Map<String, List<DynamicObject>> dimValMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject dimValDyna : dimValSubEntryColl) {
                String key = "" + dimValDyna.getLong("dim_dimension.id")
                        + "_" + dimValDyna.getString("dim_structproject.number");
                List<DynamicObject> dimValDynaList = dimValMap.get(key);
                if (dimValDynaList == null) {
                    dimValDynaList = Lists.newArrayListWithExpectedSize(16);
                    dimValMap.put(key, dimValDynaList);
                }
                dimValDynaList.add(dimValDyna);
            }

            // Walks every dimension in header order and writes a cell even when this entry has no
            // values for it, so each dimension column gets a bordered cell.
            for (DimBean dimBean : dimBeanList) {
                String key = dimBean.getDimId() + "_" + dimBean.getStructProjectNumber();
                List<DynamicObject> dimValDynaList = dimValMap.get(key);
                StringBuilder dimValStrBuilder = new StringBuilder();
                if (!CollectionUtils.isEmpty(dimValDynaList)) {
                    for (DynamicObject dimValDyna : dimValDynaList) {

                        // Each display text ends with "；\n", so several values of one dimension
                        // stack one per line in the same cell.
                        String dimValDisplay = getDimValDisplayName(dimValBeanResult, dimBean.getDimId(),
                                dimValDyna.getString("dim_dimval"), dimValDyna.getBoolean("dim_isall"));
                        dimValStrBuilder.append(dimValDisplay);
                    }
                }
                addCellRegion(sheet, curRowIndex, dimBean.getColumnIndex(), commonCellStyle1
                        , dimValStrBuilder.toString());
                curColumnIndex++;
            }

            // The row index advances only for written entries, including those that ended early at
            // data scope "0".
            curRowIndex++;
        }
    }

    /**
     * Builds the text for one dimension value. Whole-range values print "ALL". Values whose bean
     * cannot be found print "ERROR_" followed by the raw value. Everything else prints code【name】
     * plus the subordinate marker when the bean says so.
     */
    private String getDimValDisplayName(Map<Long, Map<String,
            DimValueBean>> dimValNameResult, Long dimensionId,
                                        String dimVal, boolean isAll) {
        // The whole-range check comes first, so such values never need a resolved bean.
        if (isAll) {
            return "ALL";
        }

        Map<String, DimValueBean> dimValMap = dimValNameResult.get(dimensionId);
        // For example, value 123 under a dimension that has no resolved map prints "ERROR_123".
        if (dimValMap == null) {
            return "ERROR_" + dimVal;
        }

        DimValueBean dimValueBean = dimValMap.get(dimVal);
        if (dimValueBean == null) {
            return "ERROR_" + dimVal;
        }
        // The trailing newline lets the caller concatenate several values into one multi-line
        // cell.
        return String.format(ResManager.loadKDString("%1$s【%2$s】%3$s；\n",
                        "TemplateExcelWriter_2", "hrmp-hrcs-formplugin"),
                dimValueBean.getDimValCode(),
                dimValueBean.getDimValName(),
                dimValueBean.isContainsSub() ?
                        PermInitServiceHelper.getContainsSubText() : "");
    }

    /**
     * Keeps the largest byte length seen per column, using the platform default charset. Under
     * UTF-8, "*工号" is 1 + 3 + 3 = 7 bytes, and a null caption counts as 0.
     */
    private void cacheColumnWidth(int columnIndex, String content) {
        this.columnWidthMap.put(columnIndex, Math.max(this.columnWidthMap.getOrDefault(columnIndex, 0),
            Optional.ofNullable(content).map(it -> it.getBytes().length).orElseGet(() -> 0)));
    }

    /**
     * 用户自定义角色数据规则
     *
     * @param recordDyna
     */
    private void addUserDataRuleSheet(DynamicObject recordDyna) {
        // The data-rule sheet has one caption row (row 2) instead of three, and its data starts at
        // row 3. No column widths are set for it.
        String sheetName = ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2",
                "hrmp-hrcs-formplugin");
        // 工作Sheet
        SXSSFSheet sheet = wb.createSheet(sheetName);

        // The header is written before the body so rows 0 to 2 exist before data rows are added
        // below them.
        addUserDataRuleSheetHeader(sheet);

        DynamicObjectCollection userDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userdataruleentry");

        addUserDataRuleSheetBody(sheet, userDataRuleEntryColl);
    }

    private void addUserDataRuleSheetHeader(SXSSFSheet sheet) {
        // init title
        Cell tipsCell = addCellRegionWithWhiteBorder(sheet, 0, 0);
        // The remark is set on the returned cell, without the title style that the other sheets
        // pass explicitly.
        tipsCell.setCellValue(
                ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求",
                        "PermSheetHelper_25", "hrmp-hrcs-formplugin"));

        // 隐藏处理FIELD_NAME
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");
        addCellRegion(sheet, 1, errorColNum + 6).setCellValue("appnum");
        addCellRegion(sheet, 1, errorColNum + 7).setCellValue("appname");
        addCellRegion(sheet, 1, errorColNum + 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, errorColNum + 9).setCellValue("entityname");
        addCellRegion(sheet, 1, errorColNum + 10).setCellValue("perm");
        addCellRegion(sheet, 1, errorColNum + 11).setCellValue("rulenum");
        addCellRegion(sheet, 1, errorColNum + 12).setCellValue("rulename");
        // Row 1 is certain to exist here, because the key cells above were just written into it.
        sheet.getRow(1).setHidden(true);

        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        //错误原因
        if (showErrorMsg) {
            // The error caption sits in column 0 of the single caption row, matching the body's
            // error column.
            addCellRegion(sheet, 2, 0, mustCellStyle
                    , ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0",
                            "hrmp-hrcs-formplugin"));
        }

        //用户工号
        addCellRegion(sheet, 2, errorColNum, mustCellStyle
                , ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin"));
        //用户名称
        addCellRegion(sheet, 2, errorColNum + 1, cellStyle
                , ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin"));
        //管理组织编码
        addCellRegion(sheet, 2, errorColNum + 2, mustCellStyle
                , ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin"));
        //管理组织名称
        addCellRegion(sheet, 2, errorColNum + 3, cellStyle
                , ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin"));
        //角色编码
        addCellRegion(sheet, 2, errorColNum + 4, mustCellStyle
                , ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin"));
        //角色名称
        addCellRegion(sheet, 2, errorColNum + 5, cellStyle
                , ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin"));
        //应用编码
        addCellRegion(sheet, 2, errorColNum + 6, mustCellStyle
                , ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin"));
        //应用名称
        addCellRegion(sheet, 2, errorColNum + 7, cellStyle
                , ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin"));

        //业务对象编码
        addCellRegion(sheet, 2, errorColNum + 8, mustCellStyle
                , ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28",
                        "hrmp-hrcs-formplugin"));
        //业务对象名称
        addCellRegion(sheet, 2, errorColNum + 9, cellStyle
                , ResManager.loadKDString("业务对象名称", "PermSheetHelper_29",
                        "hrmp-hrcs-formplugin"));
        //权限项
        addCellRegion(sheet, 2, errorColNum + 10, cellStyle
                , ResManager.loadKDString("*权限项", "PermSheetHelper_30",
                        "hrmp-hrcs-formplugin"));

        //方案编码
        addCellRegion(sheet, 2, errorColNum + 11, mustCellStyle
                , ResManager.loadKDString("*方案编码", "PermSheetHelper_31",
                        "hrmp-hrcs-formplugin"));
        //方案名称
        addCellRegion(sheet, 2, errorColNum + 12, cellStyle
                , ResManager.loadKDString("方案名称", "PermSheetHelper_32",
                        "hrmp-hrcs-formplugin"));
    }

    /**
     * Writes one row per data-rule entry from row 3, at the same offsets as the caption row.
     */
    private void addUserDataRuleSheetBody(SXSSFSheet sheet, DynamicObjectCollection userDataRuleEntryColl) {
        //通用-默认内容样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        // Row 3 follows the remark, the hidden key row and the single caption row.
        int curRowIndex = 3;
        for (DynamicObject userDataRuleEntry : userDataRuleEntryColl) {
            // The same failed-only filter as the role sheet, reading this entry's own error field.
            if (!showAllRow) {
                if (HRStringUtils.isEmpty(userDataRuleEntry.getString("dr_errormsg"))) {
                    continue;
                }
            }

            //错误信息
            if (showErrorMsg) {
                XSSFCellStyle redFontCellStyle = (XSSFCellStyle)styles.getTextStyle("body-redfont");
                addCellRegion(sheet, curRowIndex, 0, redFontCellStyle
                        , userDataRuleEntry.getString("dr_errormsg"));
            }
            //用户工号
            addCellRegion(sheet, curRowIndex, errorColNum, commonCellStyle1
                    , userDataRuleEntry.getString("dr_user.number"));
            //用户名称
            addCellRegion(sheet, curRowIndex, errorColNum + 1, commonCellStyle1
                    , userDataRuleEntry.getString("dr_user.name"));
            //管理组织编码
            addCellRegion(sheet, curRowIndex, errorColNum + 2, commonCellStyle1
                    , userDataRuleEntry.getString("dr_fileorg.number"));
            //管理组织名称
            addCellRegion(sheet, curRowIndex, errorColNum + 3, commonCellStyle1
                    , userDataRuleEntry.getString("dr_fileorg.name"));
            //角色编码
            addCellRegion(sheet, curRowIndex, errorColNum + 4, commonCellStyle1
                    , userDataRuleEntry.getString("dr_role.number"));
            //角色名称
            addCellRegion(sheet, curRowIndex, errorColNum + 5, commonCellStyle1
                    , userDataRuleEntry.getString("dr_role.name"));
            //应用编码
            addCellRegion(sheet, curRowIndex, errorColNum + 6, commonCellStyle1
                    , userDataRuleEntry.getString("dr_app.number"));
            //应用名称
            addCellRegion(sheet, curRowIndex, errorColNum + 7, commonCellStyle1
                    , userDataRuleEntry.getString("dr_app.name"));

            // 实体编码
            addCellRegion(sheet, curRowIndex, errorColNum + 8, commonCellStyle1
                    , userDataRuleEntry.getString("dr_entitytype.number"));
            // 实体名称
            addCellRegion(sheet, curRowIndex, errorColNum + 9, commonCellStyle1
                    , userDataRuleEntry.getString("dr_entitytype.name"));

            // Permission items are joined with ";". Items without a name are left out, and an
            // empty collection gives an empty cell.
            StringJoiner joiner = new StringJoiner(";");
            DynamicObjectCollection permItemColl = userDataRuleEntry.getDynamicObjectCollection("dr_permitemmulti");
            permItemColl.stream().filter(permItemDyna -> (permItemDyna.getString("fbasedataid.name") != null)).forEach(permItemDyna -> {
                joiner.add(permItemDyna.getString("fbasedataid.name"));
            });
            //权限项
            addCellRegion(sheet, curRowIndex, errorColNum + 10, commonCellStyle1
                    , joiner.toString());

            //方案--编码
            addCellRegion(sheet, curRowIndex, errorColNum + 11, commonCellStyle1
                    , userDataRuleEntry.getString("dr_datarule.number"));
            //方案--名称
            addCellRegion(sheet, curRowIndex, errorColNum + 12, commonCellStyle1
                    , userDataRuleEntry.getString("dr_datarule.name"));

            // The row index advances only for entries actually written.
            curRowIndex++;
        }
    }

    /**
     * 用户自定义角色基础资料数据范围
     *
     * @param recordDyna
     */
    public void addUserBaseDataRangeSheet(DynamicObject recordDyna) {
        // Writes the base-data range sheet and then applies fixed column widths.
        String sheetName = ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3",
                "hrmp-hrcs-formplugin");
        // 工作Sheet
        SXSSFSheet sheet = wb.createSheet(sheetName);

        // The header is written first, so the hidden key row and the caption row precede the data
        // rows.
        addUserBaseDataRangeSheetHeader(sheet);

        DynamicObjectCollection userBdEntryColl = recordDyna.getDynamicObjectCollection("userbdentry");

        addUserBaseDataRangeSheetBody(sheet, userBdEntryColl);

        // Widths use absolute indexes that errorColNum does not shift. For example, 25 * 196 =
        // 4900 units is about 19 characters.
        sheet.setColumnWidth(2, 25 * 196);
        sheet.setColumnWidth(3, 25 * 180);
        for (int i = 4; i <= 8; i++) {
            sheet.setColumnWidth(i, 25 * 188);
        }
        sheet.setColumnWidth(9, 25 * 196);
        sheet.setColumnWidth(10, 25 * 196);
        sheet.setColumnWidth(11, 25 * 188);
        sheet.setColumnWidth(12, 25 * 200);
        sheet.setColumnWidth(13, 25 * 212);
    }

    /**
     * Same layout as the data-rule header, but the last four columns are base-data property, its
     * name, and the rule code and name.
     */
    private void addUserBaseDataRangeSheetHeader(SXSSFSheet sheet) {
        // init title
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(),
                ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求",
                        "PermSheetHelper_25", "hrmp-hrcs-formplugin"));

        // 隐藏处理FIELD_NAME
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");
        addCellRegion(sheet, 1, errorColNum + 6).setCellValue("appnum");
        addCellRegion(sheet, 1, errorColNum + 7).setCellValue("appname");
        addCellRegion(sheet, 1, errorColNum + 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, errorColNum + 9).setCellValue("entityname");
        addCellRegion(sheet, 1, errorColNum + 10).setCellValue("basedataprop");
        addCellRegion(sheet, 1, errorColNum + 11).setCellValue("basedataname");
        addCellRegion(sheet, 1, errorColNum + 12).setCellValue("rulenum");
        addCellRegion(sheet, 1, errorColNum + 13).setCellValue("rulename");
        // Row 1 exists because the key cells were just written into it, and it is hidden like on
        // the other sheets.
        sheet.getRow(1).setHidden(true);

        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        //错误原因
        if (showErrorMsg) {
            // The error caption takes column 0 only when the error column is enabled.
            addCellRegion(sheet, 2, 0, mustCellStyle
                    , ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0",
                            "hrmp-hrcs-formplugin"));
        }

        //用户工号
        addCellRegion(sheet, 2, errorColNum, mustCellStyle
                , ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin"));
        //用户名称
        addCellRegion(sheet, 2, errorColNum + 1, cellStyle
                , ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin"));
        //管理组织编码
        addCellRegion(sheet, 2, errorColNum + 2, mustCellStyle
                , ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin"));
        //管理组织名称
        addCellRegion(sheet, 2, errorColNum + 3, cellStyle
                , ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin"));
        //角色编码
        addCellRegion(sheet, 2, errorColNum + 4, mustCellStyle
                , ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin"));
        //角色名称
        addCellRegion(sheet, 2, errorColNum + 5, cellStyle
                , ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin"));
        //应用编码
        addCellRegion(sheet, 2, errorColNum + 6, mustCellStyle
                , ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin"));
        //应用名称
        addCellRegion(sheet, 2, errorColNum + 7, cellStyle
                , ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin"));

        //业务对象编码
        addCellRegion(sheet, 2, errorColNum + 8, mustCellStyle
                , ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28",
                        "hrmp-hrcs-formplugin"));
        //业务对象名称
        addCellRegion(sheet, 2, errorColNum + 9, cellStyle
                , ResManager.loadKDString("业务对象名称", "PermSheetHelper_29",
                        "hrmp-hrcs-formplugin"));
        //基础资料属性
        addCellRegion(sheet, 2, errorColNum + 10, mustCellStyle
                , ResManager.loadKDString("基础资料属性", "PermSheetHelper_33",
                        "hrmp-hrcs-formplugin"));
        //基础资料名称
        addCellRegion(sheet, 2, errorColNum + 11, cellStyle
                , ResManager.loadKDString("基础资料名称", "PermSheetHelper_34",
                        "hrmp-hrcs-formplugin"));
        //数据规则方案编码
        addCellRegion(sheet, 2, errorColNum + 12, mustCellStyle
                , ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35",
                        "hrmp-hrcs-formplugin"));
        //数据规则方案名称
        addCellRegion(sheet, 2, errorColNum + 13, cellStyle
                , ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36",
                        "hrmp-hrcs-formplugin"));
    }

    /**
     * Writes one row per base-data range entry from row 3. The property name is resolved from
     * entity metadata instead of being stored on the entry.
     */
    private void addUserBaseDataRangeSheetBody(SXSSFSheet sheet, DynamicObjectCollection userBdEntryColl) {
        //通用-默认内容样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        // Row 3 is the first row below the single caption row.
        int curRowIndex = 3;
        for (DynamicObject userBdEntry : userBdEntryColl) {
            // Same failed-only filter, reading this entry's own error field.
            if (!showAllRow) {
                if (HRStringUtils.isEmpty(userBdEntry.getString("bd_errormsg"))) {
                    continue;
                }
            }

            //错误信息
            if (showErrorMsg) {
                XSSFCellStyle redFontCellStyle = (XSSFCellStyle)styles.getTextStyle("body-redfont");
                addCellRegion(sheet, curRowIndex, 0, redFontCellStyle
                        , userBdEntry.getString("bd_errormsg"));
            }
            //用户工号
            addCellRegion(sheet, curRowIndex, errorColNum, commonCellStyle1
                    , userBdEntry.getString("bd_user.number"));
            //用户名称
            addCellRegion(sheet, curRowIndex, errorColNum + 1, commonCellStyle1
                    , userBdEntry.getString("bd_user.name"));
            //管理组织编码
            addCellRegion(sheet, curRowIndex, errorColNum + 2, commonCellStyle1
                    , userBdEntry.getString("bd_fileorg.number"));
            //管理组织名称
            addCellRegion(sheet, curRowIndex, errorColNum + 3, commonCellStyle1
                    , userBdEntry.getString("bd_fileorg.name"));
            //角色编码
            addCellRegion(sheet, curRowIndex, errorColNum + 4, commonCellStyle1
                    , userBdEntry.getString("bd_role.number"));
            //角色名称
            addCellRegion(sheet, curRowIndex, errorColNum + 5, commonCellStyle1
                    , userBdEntry.getString("bd_role.name"));
            //应用编码
            addCellRegion(sheet, curRowIndex, errorColNum + 6, commonCellStyle1
                    , userBdEntry.getString("bd_app.number"));
            //应用名称
            addCellRegion(sheet, curRowIndex, errorColNum + 7, commonCellStyle1
                    , userBdEntry.getString("bd_app.name"));

            // Entity number and property key are read once because they fill two cells each: the
            // raw values and the resolved property name.
            String entityNumber = userBdEntry.getString("bd_entitytype.number");
            String propKey = userBdEntry.getString("bd_propkey");

            // 实体编码
            addCellRegion(sheet, curRowIndex, errorColNum + 8, commonCellStyle1
                    , entityNumber);
            // 实体名称
            addCellRegion(sheet, curRowIndex, errorColNum + 9, commonCellStyle1
                    , userBdEntry.getString("bd_entitytype.name"));
            //基础资料属性
            addCellRegion(sheet, curRowIndex, errorColNum + 10, commonCellStyle1
                    , propKey);
            //字段属性名称
            String propName = getEntityFieldName(entityNumber, propKey);
            // Uses the per-entity cache, so many rows for the same entity parse its metadata only
            // once.
            addCellRegion(sheet, curRowIndex, errorColNum + 11, commonCellStyle1, propName);
            //方案编码
            addCellRegion(sheet, curRowIndex, errorColNum + 12, commonCellStyle1
                    , userBdEntry.getString("bd_datarule.number"));
            addCellRegion(sheet, curRowIndex, errorColNum + 13, commonCellStyle1
                    , userBdEntry.getString("bd_datarule.name"));

            // The row index advances only for written entries.
            curRowIndex++;
        }
    }

    /**
     * 用户自定义角色字段权限
     *
     * @param recordDyna
     */
    public void addUserFieldSheet(DynamicObject recordDyna) {
        // Writes the field-permission sheet and then applies fixed column widths.
        String sheetName = ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4",
                "hrmp-hrcs-formplugin");

        SXSSFSheet sheet = wb.createSheet(sheetName);

        // The header goes first so that row indexes 0 to 2 are taken before the body starts at row
        // 3.
        addUserFieldSheetHeader(sheet);

        DynamicObjectCollection userFieldEntryColl = recordDyna.getDynamicObjectCollection("userfieldentry");

        addUserFieldSheetBody(sheet, userFieldEntryColl);

        // Same absolute widths as the base-data sheet, up to index 11. The view and edit columns
        // keep their default width.
        sheet.setColumnWidth(2, 25 * 196);
        sheet.setColumnWidth(3, 25 * 180);
        for (int i = 4; i <= 8; i++) {
            sheet.setColumnWidth(i, 25 * 188);
        }
        sheet.setColumnWidth(9, 25 * 196);
        sheet.setColumnWidth(10, 25 * 196);
        sheet.setColumnWidth(11, 25 * 188);
    }

    /**
     * Same layout as the other custom-role sheets, with field property, field name, view and edit
     * as the last four columns. The view and edit captions carry input hints.
     */
    private void addUserFieldSheetHeader(SXSSFSheet sheet) {
        String sheetRemark = ResManager.loadKDString(
            "说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求",
            "PermSheetHelper_25", "hrmp-hrcs-formplugin");
        // init title
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), sheetRemark);

        // 隐藏处理FIELD_NAME
        addCellRegion(sheet, 1, errorColNum).setCellValue("usernum");
        addCellRegion(sheet, 1, errorColNum + 1).setCellValue("username");
        addCellRegion(sheet, 1, errorColNum + 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, errorColNum + 3).setCellValue("orgname");
        addCellRegion(sheet, 1, errorColNum + 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, errorColNum + 5).setCellValue("rolename");
        addCellRegion(sheet, 1, errorColNum + 6).setCellValue("appnum");
        addCellRegion(sheet, 1, errorColNum + 7).setCellValue("appname");
        addCellRegion(sheet, 1, errorColNum + 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, errorColNum + 9).setCellValue("entityname");
        addCellRegion(sheet, 1, errorColNum + 10).setCellValue("fieldprop");
        addCellRegion(sheet, 1, errorColNum + 11).setCellValue("fieldname");
        addCellRegion(sheet, 1, errorColNum + 12).setCellValue("view");
        addCellRegion(sheet, 1, errorColNum + 13).setCellValue("edit");
        // Hidden like the key rows on the other sheets, so the keys stay in the file but out of
        // sight.
        getRow(sheet, 1).setHidden(true);

        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        //错误原因
        if (showErrorMsg) {
            // The error caption takes column 0 only when the error column is enabled.
            addCellRegion(sheet, 2, 0, mustCellStyle,
                ResManager.loadKDString("错误原因", "PermImportFailedSheetHandler_0",
                    "hrmp-hrcs-formplugin"));
        }

        //用户工号
        addCellRegion(sheet, 2, errorColNum, mustCellStyle,
            ResManager.loadKDString("*工号", "PermSheetHelper_6", "hrmp-hrcs-formplugin"));
        //用户名称
        addCellRegion(sheet, 2, errorColNum + 1, cellStyle,
            ResManager.loadKDString("姓名", "PermSheetHelper_7", "hrmp-hrcs-formplugin"));
        //管理组织编码
        addCellRegion(sheet, 2, errorColNum + 2, mustCellStyle,
            ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8", "hrmp-hrcs-formplugin"));
        //管理组织名称
        addCellRegion(sheet, 2, errorColNum + 3, cellStyle,
            ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9", "hrmp-hrcs-formplugin"));
        //角色编码
        addCellRegion(sheet, 2, errorColNum + 4, mustCellStyle,
            ResManager.loadKDString("*角色编码", "PermSheetHelper_10", "hrmp-hrcs-formplugin"));
        //角色名称
        addCellRegion(sheet, 2, errorColNum + 5, cellStyle,
            ResManager.loadKDString("角色名称", "PermSheetHelper_11", "hrmp-hrcs-formplugin"));
        //应用编码
        addCellRegion(sheet, 2, errorColNum + 6, mustCellStyle,
            ResManager.loadKDString("*应用编码", "PermSheetHelper_26", "hrmp-hrcs-formplugin"));
        //应用名称
        addCellRegion(sheet, 2, errorColNum + 7, cellStyle,
            ResManager.loadKDString("应用名称", "PermSheetHelper_27", "hrmp-hrcs-formplugin"));

        //业务对象编码
        addCellRegion(sheet, 2, errorColNum + 8, mustCellStyle,
            ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28",
                "hrmp-hrcs-formplugin"));
        //业务对象名称
        addCellRegion(sheet, 2, errorColNum + 9, cellStyle,
            ResManager.loadKDString("业务对象名称", "PermSheetHelper_29",
                "hrmp-hrcs-formplugin"));
        //字段属性
        addCellRegion(sheet, 2, errorColNum + 10, mustCellStyle,
            ResManager.loadKDString("*字段属性", "PermSheetHelper_101", "hrmp-hrcs-formplugin"));
        //字段名称
        addCellRegion(sheet, 2, errorColNum + 11, cellStyle,
            ResManager.loadKDString("字段名称", "PermSheetHelper_38", "hrmp-hrcs-formplugin"));
        //查看
        addCellRegion(sheet, 2, errorColNum + 12, mustCellStyle,
            ResManager.loadKDString("*查看", "PermSheetHelper_39", "hrmp-hrcs-formplugin"),
            ResManager.loadKDString("输入值：允许/不允许。",
                "PermSheetHelper_48", "hrmp-hrcs-formplugin"));
        //编辑
        addCellRegion(sheet, 2, errorColNum + 13, mustCellStyle,
            ResManager.loadKDString("*编辑", "PermSheetHelper_40", "hrmp-hrcs-formplugin"),
            ResManager.loadKDString("录入值：允许/不允许。\n"
                    + "录入要求：不允许查看时，请设置为不允许编辑。",
                "PermSheetHelper_49", "hrmp-hrcs-formplugin"));
    }

    /**
     * Writes one row per field-permission entry from row 3. The two boolean flags are shown as
     * localized allowed or not-allowed text.
     */
    private void addUserFieldSheetBody(SXSSFSheet sheet, DynamicObjectCollection userFieldEntryColl) {
        //通用-默认内容样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        // Row 3 is the first row below the single caption row.
        int curRowIndex = 3;
        for (DynamicObject userFieldEntry : userFieldEntryColl) {
            // Same failed-only filter, reading this entry's own error field.
            if (!showAllRow) {
                if (HRStringUtils.isEmpty(userFieldEntry.getString("field_errormsg"))) {
                    continue;
                }
            }

            //错误信息
            if (showErrorMsg) {
                XSSFCellStyle redFontCellStyle = (XSSFCellStyle)styles.getTextStyle("body-redfont");
                addCellRegion(sheet, curRowIndex, 0, redFontCellStyle
                        , userFieldEntry.getString("field_errormsg"));
            }
            //用户工号
            addCellRegion(sheet, curRowIndex, errorColNum, commonCellStyle1
                    , userFieldEntry.getString("field_user.number"));
            //用户名称
            addCellRegion(sheet, curRowIndex, errorColNum + 1, commonCellStyle1
                    , userFieldEntry.getString("field_user.name"));
            //管理组织编码
            addCellRegion(sheet, curRowIndex, errorColNum + 2, commonCellStyle1
                    , userFieldEntry.getString("field_fileorg.number"));
            //管理组织名称
            addCellRegion(sheet, curRowIndex, errorColNum + 3, commonCellStyle1
                    , userFieldEntry.getString("field_fileorg.name"));
            //角色编码
            addCellRegion(sheet, curRowIndex, errorColNum + 4, commonCellStyle1
                    , userFieldEntry.getString("field_role.number"));
            //角色名称
            addCellRegion(sheet, curRowIndex, errorColNum + 5, commonCellStyle1
                    , userFieldEntry.getString("field_role.name"));
            //应用编码
            addCellRegion(sheet, curRowIndex, errorColNum + 6, commonCellStyle1
                    , userFieldEntry.getString("field_app.number"));
            //应用名称
            addCellRegion(sheet, curRowIndex, errorColNum + 7, commonCellStyle1
                    , userFieldEntry.getString("field_app.name"));

            // Entity number and property key feed both their own cells and the field-name lookup.
            String entityNumber = userFieldEntry.getString("field_entitytype.number");
            String propKey = userFieldEntry.getString("field_propkey");
            // 实体编码
            addCellRegion(sheet, curRowIndex, errorColNum + 8, commonCellStyle1
                    , entityNumber);
            // 实体名称
            addCellRegion(sheet, curRowIndex, errorColNum + 9, commonCellStyle1
                    , userFieldEntry.getString("field_entitytype.name"));
            //字段属性
            addCellRegion(sheet, curRowIndex, errorColNum + 10, commonCellStyle1
                    , propKey);
            //字段属性名称
            String propName = getEntityFieldName(entityNumber, propKey);
            // The field name comes from the per-entity cache and falls back to the raw key when no
            // name is found.
            addCellRegion(sheet, curRowIndex, errorColNum + 11, commonCellStyle1, propName);
            //查看
            addCellRegion(sheet, curRowIndex, errorColNum + 12, commonCellStyle1
                , getFieldCanStr(userFieldEntry.getBoolean("field_canread")));
            //编辑
            addCellRegion(sheet, curRowIndex, errorColNum + 13, commonCellStyle1
                , getFieldCanStr(userFieldEntry.getBoolean("field_canwrite")));
            // The row index advances only for written entries.
            curRowIndex++;
        }
    }

    /**
     * True gives the localized "allowed" text, and false gives "not allowed". These are the values
     * the view and edit hints ask for.
     */
    private String getFieldCanStr(boolean can) {
        if (can) {
            return ResManager.loadKDString("允许", "PermSheetHelper_57",
                "hrmp-hrcs-formplugin");
        }
        return ResManager.loadKDString("不允许", "PermSheetHelper_58",
            "hrmp-hrcs-formplugin");
    }

    /**
     * Only "1" maps to custom range. Every other value, including "0", empty or null, maps to
     * consistent with the role range.
     */
    private String getCustomEnableStr(String customEnable) {
        if (HRStringUtils.equals(customEnable, "1")) {
            return ResManager.loadKDString("自定义范围", "PermSheetHelper_24",
                "hrmp-hrcs-formplugin");
        }
        return ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23",
            "hrmp-hrcs-formplugin");
    }
}
