/*
 * Builds the permission-initialization Excel template in a streaming POI workbook and uploads it
 * as an .xlsx file. The constructor sets up the shared header and body styles. Each add…Sheet
 * method then adds one sheet with the same layout: a notes row, a hidden row of machine keys,
 * readable header rows, and body rows filled from MemberRoleSheet data. On the member-role sheet,
 * the header decides the role-dimension columns and writes their keys into hidden row 1; the body
 * reads those keys back to place values. writeFile must come last, because it serializes, uploads
 * and then disposes the workbook.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Writer for the permission-initialization template. Sheets are added one after another to the
 * workbook field inherited from AbstractWriter. The member-role sheet sizes its columns from text
 * lengths gathered during the build. The custom-role sheets use fixed column widths instead.
 */
public class TemplateExcelWriter extends AbstractWriter {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(TemplateExcelWriter.class);

    /**
     * 样式工具
     */
    protected ExportSheetStyle styles;

    /**
     * 原始字体
     */
    protected final Font originalFont;

    /**
     * 表格样式宽度
     */
    protected Map<Integer, Integer> columnWidthMap;

    /**
     * Creates the workbook and styles every named style the sheet builders later fetch again by
     * key ("header", "header-center", must-input, "body-common1", "body-errormsg"). The styles are
     * shared by every sheet of this writer.
     */
    public TemplateExcelWriter() {
        super();

        // 创建工作簿
        this.wb = new SXSSFWorkbook(-1);
        // The workbook above is created with a row window of -1, so SXSSF keeps every row in
        // memory and never flushes rows. addMemberRoleSheetBody depends on this when it reads
        // cells back from hidden row 1 after the body has started. Compressing temp files only
        // affects the temporary data SXSSF writes to disk.
        this.wb.setCompressTempFiles(true);
        // The style helper is bound to this workbook, so each style it returns belongs to this
        // workbook and can be used on any sheet in it.
        this.styles = new ExportSheetStyle(this.wb, null);

        // A plain 12-point font for body cells, also exposed through getOriginalFont.
        originalFont = wb.createFont();
        originalFont.setFontHeightInPoints((short)12);

        // 标题行
        XSSFCellStyle tipsCellStyle = (XSSFCellStyle)styles.getTitleStyle();
        // The title style is used for the notes row at row 0. Its font is made bold at 12 points
        // to match the header rows.
        Font tipsFont = tipsCellStyle.getFont();
        tipsFont.setBold(true);
        tipsFont.setFontHeightInPoints((short)12);

        // 表头
        XSSFCellStyle headerCellStyle = (XSSFCellStyle)styles.getTitleStyle("header");
        // Header cells get a pale blue fill with thin white borders on all four sides, so adjacent
        // header cells look joined.
        headerCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241),null));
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
        headerCellFont.setFontHeightInPoints((short)12);

        // 表头必填项
        XSSFCellStyle headerMustInputCellStyle = (XSSFCellStyle)styles.getTitleMustInputStyle();
        // Must-input headers get the same fill and borders as ordinary headers; only the font
        // colour differs, set below.
        headerMustInputCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241),null));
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
        headerMustInputFont.setFontHeightInPoints((short)12);
        // A red bold font marks mandatory columns; their labels also start with an asterisk.
        headerMustInputFont.setColor(IndexedColors.RED.getIndex());

        // 表头居中
        XSSFCellStyle headerCenterCellStyle = (XSSFCellStyle)styles.getTitleStyle("header-center");
        // Same look as "header", plus centred text. It is used for labels that span several merged
        // columns, such as a dimension name over its structure-project columns.
        headerCenterCellStyle.setFillForegroundColor(new XSSFColor(new Color(197, 217, 241),null));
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
        headerCenterCellFont.setFontHeightInPoints((short)12);

        // 普通行
        CellStyle commonCellStyle1;
        // Body cells use the plain 12-point font with light grey thin borders. Every body row on
        // every sheet fetches this style by the same key.
        commonCellStyle1 = styles.getTextStyle("body-common1");
        commonCellStyle1.setFont(originalFont);
        commonCellStyle1.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle1.setBorderTop(BorderStyle.THIN);
        commonCellStyle1.setBorderRight(BorderStyle.THIN);
        commonCellStyle1.setBorderBottom(BorderStyle.THIN);
        commonCellStyle1.setBorderLeft(BorderStyle.THIN);


        // 普通行/带错误
        CellStyle commonCellStyle2;
        // The error-message body style starts as a copy of the common body borders.
        commonCellStyle2 = styles.getTextStyle("body-errormsg");
        commonCellStyle2.setFont(originalFont);
        commonCellStyle2.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        commonCellStyle2.setBorderTop(BorderStyle.THIN);
        commonCellStyle2.setBorderRight(BorderStyle.THIN);
        commonCellStyle2.setBorderBottom(BorderStyle.THIN);
        commonCellStyle2.setBorderLeft(BorderStyle.THIN);
        // This second setFont replaces the originalFont set a few lines above, so error-message
        // cells end up in the red font.
        Font redFont = styles.getRedFont();
        commonCellStyle2.setFont(redFont);
    }

    /**
     * Serializes the whole workbook into memory, uploads it to the temporary file cache under
     * fileName plus ".xlsx", and returns the URL from saveAsUrl. The finally block disposes and
     * closes the workbook even if the upload fails, so no sheet can be added after this call and
     * it can run only once per writer.
     */
    public String writeFile(String fileName) throws IOException {
        String url;
        try {
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                this.wb.write(stream);
                stream.flush();
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(stream.toByteArray())) {
                    fileName += ".xlsx";
                    // The stream passed to the cache holds the complete workbook bytes written
                    // above.
                    url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
                }
            }
        } finally {
            // dispose deletes the SXSSF temporary files; close then releases the workbook itself.
            this.wb.dispose();
            this.wb.close();
        }
        return url;
    }

    /**
     * Returns the same 12-point font object used by the body styles, so any change to it affects
     * every body cell.
     */
    @Override
    public Font getOriginalFont() {
        return originalFont;
    }

    /**
     * 增加授权表格
     * @param sheetName
     * @param memberRoleSheetList
     */
    public void addMemberRoleSheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList,
                                   Consumer<Triple<String, Long, Long>> feedbackProgress, boolean queryDimValue) {
        // The width map is created only here and is cleared for each member-role sheet.
        // cacheColumnWidth therefore needs this method to have run before it is called.
        this.columnWidthMap = new HashMap<>();

        // 是否启用有效期
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // 创建表格
        SXSSFSheet sheet = this.wb.createSheet(sheetName);

        // 增加 表头
        int lastColumnIndex = addMemberRoleHeader(sheet, memberRoleSheetList, enableValidateTime);

        // 增加 表体
        addMemberRoleSheetBody(sheet, sheetName, memberRoleSheetList, feedbackProgress, enableValidateTime, lastColumnIndex, queryDimValue);

        // The cached widths are byte counts, and POI widths are in 1/256 of a character. A cached
        // 8, for example, becomes 2048, about eight characters wide.
        columnWidthMap.forEach((key, value) -> sheet.setColumnWidth(key, value * 256));
    }

    /**
     * 增加授权表格 表头
     * @param sheet
     */
    private int addMemberRoleHeader(SXSSFSheet sheet, List<MemberRoleSheet> memberRoleSheetList, boolean enableValidateTime) {
        // Writes rows 0–4 of the member-role sheet and returns the index one past the last
        // dimension column. That value is the exclusive upper bound the body uses when placing
        // dimension values. Row 0 holds the notes, row 1 the hidden machine keys, row 2 the group
        // labels, row 3 the dimension names and row 4 the structure-project names. Fixed columns
        // span rows 2–4.
        LOGGER.info("Begin  addMemberRoleHeader.");

        // Columns 0–5 are always member, organisation and role. Column 6 is the first column that
        // depends on whether validity dates are enabled.
        int startColumnIndex = 6;

        // 注释行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString("说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求", "PermSheetHelper_5", "hrmp-hrcs-formplugin", new Object[0]));
        LOGGER.info("Begin  addMemberRoleHeader 2.");

        // 第2行,存储的是真实的字段标识(字段是固定的)
        int secondRowTemp = 0;
        // Hidden row 1 holds a fixed key for each column. A reader of the returned file can map
        // columns by these keys instead of by the translated labels.
        addCellRegion(sheet, 1, 0).setCellValue("usernum");
        addCellRegion(sheet, 1, 1).setCellValue("username");
        addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, 3).setCellValue("orgname");
        addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, 5).setCellValue("rolename");
        // With validity enabled, columns 6 and 7 hold start and end time, and the remaining fixed
        // columns shift right by two.
        if (enableValidateTime) {
            addCellRegion(sheet, 1, startColumnIndex).setCellValue("starttime");
            addCellRegion(sheet, 1, startColumnIndex + 1).setCellValue("endtime");
            secondRowTemp += 2;
        }
        // datascope, butype and buorg sit at 6, 7 and 8 without validity dates, or at 8, 9 and 10
        // with them. fillCommonData writes body values at the same indices.
        addCellRegion(sheet, 1, startColumnIndex + secondRowTemp).setCellValue("datascope");
        addCellRegion(sheet, 1, startColumnIndex + secondRowTemp + 1).setCellValue("butype");
        addCellRegion(sheet, 1, startColumnIndex + secondRowTemp + 2).setCellValue("buorg");
        // The key row is hidden in the sheet but stays in the file. The body reads it back to
        // match dimension columns.
        this.getRow(sheet, 1).setHidden(true);

        LOGGER.info("Begin  addMemberRoleHeader3.");

        // 第3行~第5行, 显示给用户的是可读的字段名
        // 合并行

        int nextColTemp = 0;

        // These styles are fetched by the keys configured in the constructor. Turning on wrap text
        // here changes the shared style for all later uses, including the other sheets.
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");

        // 设置自动换行
        mustCellStyle.setWrapText(true);
        cellStyle.setWrapText(true);
        centerCellStyle.setWrapText(true);

        ////////////////// 成员合并行
        String content = ResManager.loadKDString("*工号", "PermSheetHelper_6",
                "hrmp-hrcs-formplugin", new Object[0]);
        // Each fixed column header is merged across rows 2–4, so it lines up with the three-row
        // dimension header to its right.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, mustCellStyle, content);
        // Each header label is recorded so the column is at least as wide as its text.
        cacheColumnWidth(0, content);
        content = ResManager.loadKDString("姓名", "PermSheetHelper_7",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 1, 1, cellStyle, content);
        cacheColumnWidth(1, content);
        content = ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 2, 2, mustCellStyle, content);
        cacheColumnWidth(2, content);
        content = ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 3, 3, cellStyle, content);
        cacheColumnWidth(3, content);
        content = ResManager.loadKDString("*角色编码", "PermSheetHelper_10",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 4, 4, mustCellStyle, content);
        cacheColumnWidth(4, content);
        content = ResManager.loadKDString("角色名称", "PermSheetHelper_11",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 5, 5, cellStyle, content);
        cacheColumnWidth(5, content);

        if (enableValidateTime) {
            content = ResManager.loadKDString("*有效开始日期", "PermSheetHelper_12",
                    "hrmp-hrcs-formplugin", new Object[0]);
            // The extra text passed after the label is the input hint for that header, here the
            // accepted date formats.
            addMergedRegionWithWhiteBorder(sheet, 2, 4, startColumnIndex, startColumnIndex, mustCellStyle, content,
                    ResManager.loadKDString("请按照YYYY-MM-DD、YYYY年MM月DD日或YYYY/MM/DD的格式输入有效期。", "PermSheetHelper_17",
                            "hrmp-hrcs-formplugin", new Object[0]));
            cacheColumnWidth(startColumnIndex, content);

            content = ResManager.loadKDString("*有效结束日期", "PermSheetHelper_13",
                    "hrmp-hrcs-formplugin", new Object[0]);
            addMergedRegionWithWhiteBorder(sheet, 2, 4, startColumnIndex + 1, startColumnIndex + 1, mustCellStyle, content,
                    ResManager.loadKDString("请按照YYYY-MM-DD、YYYY年MM月DD日或YYYY/MM/DD的格式输入有效期。", "PermSheetHelper_17",
                            "hrmp-hrcs-formplugin", new Object[0]));
            cacheColumnWidth(startColumnIndex + 1, content);
            // nextColTemp carries the same two-column shift as secondRowTemp, but for the visible
            // header rows.
            nextColTemp += 2;
        }

        content = ResManager.loadKDString("*数据范围属性", "PermSheetHelper_14",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, startColumnIndex + nextColTemp, startColumnIndex + nextColTemp, mustCellStyle, content,
                ResManager.loadKDString("如果下载的数据自带值，则表示角色只允许按当前值导入；\n如果下载的角色无值，则可选：与角色范围一致或自定义范围。", "PermSheetHelper_18",
                        "hrmp-hrcs-formplugin", new Object[0]));
        cacheColumnWidth(startColumnIndex + nextColTemp, content);

        content = ResManager.loadKDString("*职能类型", "PermSheetHelper_15",
                "hrmp-hrcs-formplugin", new Object[0]);
        // The hint for the function-type column lists every name from getFunctionTypeNames, one
        // per line. The same names feed the body's drop-down list.
        addMergedRegionWithWhiteBorder(sheet, 2, 4, startColumnIndex + nextColTemp + 1, startColumnIndex + nextColTemp + 1, mustCellStyle, content,
                ResManager.loadKDString("下载的角色自动识别职能类型。\n如果同个角色有2行记录，则表示角色有2个不同的职能类型\n数据包括：", "PermSheetHelper_97",
                        "hrmp-hrcs-formplugin", new Object[0]) + '\n' + StringUtils.join(getFunctionTypeNames(), '\n'));
        cacheColumnWidth(startColumnIndex + nextColTemp + 1, content);

        content = ResManager.loadKDString("业务组织范围", "PermSheetHelper_16",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, startColumnIndex + nextColTemp + 2, startColumnIndex + nextColTemp + 2, cellStyle, content,
                ResManager.loadKDString("当“数据范围属性”为“自定义范围”时，业务组织范围必须填写。\n录入注意事项：\n1、可录入多个值，按分号分隔显示；\n2、名称非必录项；\n3、支持设置业务组织包含下级，特殊标记符号为<包含下级>。", "PermSheetHelper_20",
                        "hrmp-hrcs-formplugin", new Object[0]));
        cacheColumnWidth(startColumnIndex + nextColTemp + 2, content);


        ////////////////// 角色控权维度合并行

        LOGGER.info("Begin  addMemberRoleHeader dims.");

        // Dims are gathered from every member row and merged by id. On a clash, the first dim's
        // struct project list is extended in place with projects whose number it lacks, so the
        // input dim objects change too. Null dims and dims with a null number get no column.
        List<MemberRoleSheet.Dim> dims = memberRoleSheetList.stream().map(MemberRoleSheet::getFuns)
                .flatMap(funs -> funs.stream().flatMap(fun -> fun.getDims().stream()))
                .distinct().filter(dim -> Objects.nonNull(dim) && Objects.nonNull(dim.getNumber()))
                .collect(Collectors.toMap(MemberRoleSheet.Dim::getId, Function.identity(),
                        (dim1, dim2) -> {
                            // Merge step for two dims with the same id. Project numbers already on
                            // dim1 are collected first, so each project from dim2 whose number is
                            // new is appended once, and dim1 is kept as the merged result.
                            Set<String> allDim1StructProjectIds = dim1.getStructProject().stream().map(Triple::getLeft).collect(Collectors.toSet());
                            for (Triple<String, String, List<DimValueBean>> it2 : dim2.getStructProject()) {
                                if (!allDim1StructProjectIds.contains(it2.getLeft())) {
                                    dim1.getStructProject().add(it2);
                                }
                            }
                            return dim1;
                        }
                )).values().stream().sorted(getDimComparator()).collect(Collectors.toList());

        // Dimension columns start right after buorg: at 9 without validity dates, or at 11 with
        // them.
        startColumnIndex = startColumnIndex + nextColTemp + 3;

        int nextColumnIndex = startColumnIndex;
        LOGGER.info("Begin  addMemberRoleHeader other dims: {}.", dims.size());

        // 获取维度对应的团队类型
        Set<Long> dimIds = dims.stream().map(MemberRoleSheet.Dim::getId).collect(Collectors.toSet());
        // Maps each dimension id to its team type id, but only for dimensions whose datasource is
        // "orgteam". If one id returns several rows, the first is kept. Dimensions missing here
        // are handled in the loop below.
        Map<Long, Long> teamTypeIdMap = Arrays.stream(
                        new HRBaseServiceHelper("hrcs_dimension")
                                .query("id,teamtype.id",
                                        new QFilter[]{
                                                new QFilter("id", "in", dimIds),
                                                new QFilter("datasource", "=", "orgteam")
                                        })
                ).collect(Collectors.toMap(
                        it -> it.getLong("id"),
                        it -> it.getLong("teamtype.id"),
                        (v1, v2) -> v1
                ));

        // Dimensions come in comparator order, so those with structure projects come first. Each
        // one takes one column per structure project; a dimension without projects takes a single
        // column.
        for (MemberRoleSheet.Dim dim : dims) {
            // 本维度含行政组织团队
            if (CollectionUtils.isNotEmpty(dim.getStructProject())) {

                String dimNumber = dim.getNumber();
                String dimName = dim.getName();
                String adminOrgTeamName = ResManager.loadKDString("行政类组织团队", "PermSheetHelper_41",
                        "hrmp-hrcs-formplugin", new Object[0]);
                String tip = ResManager.loadKDString("录入注意事项：\n1、可录入多个值，按分号分隔显示；\n2、名称非必录项；\n3、支持设置包含下级，特殊标记符号为<包含下级>。示例如下：\norg2【**公司】<包含下级>;\norg2<包含下级>；\n4、支持设置动态数据范围。示例如下：\nDYNA_COND_10020【任职部门及下级部门】。", "PermSheetHelper_50",
                        "hrmp-hrcs-formplugin", new Object[0]);

                // A dimension with structure projects but no orgteam team type gets no column at
                // all. nextColumnIndex does not advance, so the next dimension takes its place.
                Long teamTypeId = teamTypeIdMap.get(dim.getId());
                if (null == teamTypeId) {
                    LOGGER.info("Can not find team type with dim id: {}.", dim.getId());
                    continue;
                }

                // Each distinct project number is paired with the dimension's team type. This is
                // the input the helper needs to sort the projects.
                List<Pair<Long, String>> projectStructInfo = dim.getStructProject().stream().map(Triple::getLeft).distinct()
                        .map(sp -> Pair.of(teamTypeId, sp))
                        .collect(Collectors.toList());

                // The helper returns the projects as rows carrying a "number" field in its sorted
                // order. That order sets the left-to-right order of the project columns.
                List<DynamicObject> items = DynamicControlHelper.sortStructProjectsByNumberAndTeamType(projectStructInfo);
                // Looks up each sorted row's project by number. If one number appears twice, the
                // first project is kept.
                Map<String, Triple<String, String, List<DimValueBean>>> projectStructMap = dim.getStructProject().stream()
                        .collect(Collectors.toMap(Triple::getLeft, it -> it, (oldValue, newValue) -> oldValue));

                // With two or more projects, the dimension name in row 3 is merged across all its
                // project columns and centred. With one project it is a single cell. Only the
                // dimension whose name equals the localized administrative org-team label also
                // gets the long input hint.
                if (items.size() > 1) {
                    if (adminOrgTeamName.equals(dimName)) {
                        addMergedRegionWithWhiteBorder(sheet, 3, 3, nextColumnIndex, nextColumnIndex + items.size() - 1, centerCellStyle, dimName, tip);
                    } else {
                        addMergedRegionWithWhiteBorder(sheet, 3, 3, nextColumnIndex, nextColumnIndex + items.size() - 1, centerCellStyle, dimName);
                    }
                } else {
                    if (adminOrgTeamName.equals(dimName)) {
                        addCellRegionWithWhiteBorder(sheet, 3, nextColumnIndex, cellStyle, dimName, tip);
                    } else {
                        addCellRegionWithWhiteBorder(sheet, 3, nextColumnIndex, cellStyle, dimName);
                    }
                }

                // For each project, row 4 shows the project name. The hidden key in row 1 is the
                // dimension number, '#', then the project number. For example, dimension D7 with
                // project P2 gets the key "D7#P2", the same key the body builds for that dimension
                // and project.
                for (DynamicObject item : items) {
                    Triple<String, String, List<DimValueBean>> structProject = projectStructMap.get(item.getString("number"));
                    addCellRegionWithWhiteBorder(sheet, 4, nextColumnIndex, cellStyle, structProject.getMiddle());
                    cacheColumnWidth(nextColumnIndex, structProject.getMiddle());
                    addCellRegionWithWhiteBorder(sheet, 1, nextColumnIndex).setCellValue(dimNumber + '#' + structProject.getLeft());
                    nextColumnIndex += 1;
                }
                // This skips the single-column layout below, which applies only to dimensions
                // without structure projects.
                continue;
            }

            // A dimension without projects is merged across rows 3–4. Its hidden key is just the
            // dimension number.
            addMergedRegionWithWhiteBorder(sheet, 3, 4, nextColumnIndex, nextColumnIndex, cellStyle, dim.getName());
            cacheColumnWidth(nextColumnIndex, dim.getName());
            addCellRegionWithWhiteBorder(sheet, 1, nextColumnIndex).setCellValue(dim.getNumber());
            nextColumnIndex ++;
        }

        // 控权维度分类行
        if (dims.size() > 0) {
            // Row 2 puts the "role permission dimension" label over all dimension columns. For
            // example, with dims starting at 9 and ending at 11, the label is merged across 9–11.
            // When only one column was added, a single cell is written, since a one-cell region
            // cannot be merged.
            if (nextColumnIndex - 1 > startColumnIndex) {
                addMergedRegionWithWhiteBorder(sheet, 2, 2, startColumnIndex, nextColumnIndex - 1, centerCellStyle, ResManager.loadKDString("角色控权维度", "PermSheetHelper_21",
                        "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("当【数据范围属性=自定义范围】时，必须设置标色区域的角色控权维度", "PermSheetHelper_22",
                        "hrmp-hrcs-formplugin", new Object[0]));
            } else {
                addCellRegionWithWhiteBorder(sheet, 2, startColumnIndex, centerCellStyle, ResManager.loadKDString("角色控权维度", "PermSheetHelper_21",
                        "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("当【数据范围属性=自定义范围】时，必须设置标色区域的角色控权维度", "PermSheetHelper_22",
                        "hrmp-hrcs-formplugin", new Object[0]));
            }
        }

        LOGGER.info("End  addMemberRoleHeader.");
        // If no dimension column was added, this equals the first dimension column, and the body's
        // dimension loop then runs zero times.
        return nextColumnIndex;
    }

    /**
     * 增加授权表格 表体
     * @param sheet
     */
    private void addMemberRoleSheetBody(SXSSFSheet sheet, String sheetName, List<MemberRoleSheet> memberRoleSheetList,
                                        Consumer<Triple<String, Long, Long>> feedbackProgress, boolean enableValidateTime,
                                        int lastColumnIndex, boolean queryDimValue) {

        // Writes body rows from row 5 down. It first looks up which role and function pairs have
        // business-unit records, then writes one row per function without dims, or one row per dim
        // group. Finally it adds the two drop-down validations and the hidden option sheet.
        LOGGER.info("Begin addMemberRoleSheetBody.");

        // 普通行样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        // 起始行
        int nextRowIndex = 5;

        // Records in hrcs_rolebu decide, in fillCommonData, whether a role with property "1" shows
        // a blank data scope or "custom range".
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // One filter clause is built for each role and function pair. For example, role 12 with
        // function 3 gives "(role='12' and hrbucafunc = 3)".
        List<String> qFilterStrList = memberRoleSheetList.stream()
                .flatMap(memberRoleSheet -> memberRoleSheet.getFuns().stream()
                        .map(fun -> "(role='" + memberRoleSheet.getRoleId() + "' and hrbucafunc = " + fun.getId() + ")"))
                .collect(Collectors.toList());

        LOGGER.info("Got addMemberRoleSheetBody qFilterStrList size: {}.", qFilterStrList.size());
        Map<String, Integer> buCountMap = new HashMap<>();
        // Clauses are OR-ed in chunks of at most 100, so 250 pairs need three queries. "1!=1" is
        // the fallback that matches nothing if a chunk were empty.
        Lists.partition(qFilterStrList, 100).forEach(qFilterItem -> {
            String qFilterStr = qFilterItem.stream().reduce((acc, item) -> acc + " or " + item).orElse("1!=1");

            LOGGER.info("Got addMemberRoleSheetBody qFilterStr: {}.", qFilterStr);

            QFilter qFilter = QFilter.of(qFilterStr);
            // Only the presence of a key matters. Every match is stored as role id, '#', function
            // id with value 1, and duplicates keep the first entry.
            buCountMap.putAll(Arrays.stream(
                    roleBuHelper.query("id,role,hrbucafunc", new QFilter[]{qFilter})
            ).collect(Collectors.toMap(it -> it.getString("role") + '#' + it.getString("hrbucafunc"), it -> 1, (oldValue, newValue) -> oldValue)));
        });

        LOGGER.info("Begin addMemberRoleSheetBody.");

        // rowCount counts every body row written, whether or not it has dims. It sizes the
        // drop-down ranges below.
        int rowCount = 0;
        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {
            for (MemberRoleSheet.FunctionType fun : memberRoleSheet.getFuns()) {
                // Dims with a null value or a null number are dropped, and the rest are grouped by
                // group id. Each group becomes its own row that repeats the member, role and
                // function columns.
                Collection<List<MemberRoleSheet.Dim>> listGroupDims = fun.getDims().stream()
                        .filter(dim -> Objects.nonNull(dim) && Objects.nonNull(dim.getNumber()))
                        .collect(Collectors.groupingBy(MemberRoleSheet.Dim::getGroupId))
                        .values();
                if (CollectionUtils.isNotEmpty(listGroupDims)) {
                    for (List<MemberRoleSheet.Dim> groupDims : listGroupDims) {
                        rowCount++;
                        // fillCommonData creates the row and its fixed cells. It reports whether
                        // the data scope equals "same as role range" and which column the
                        // dimensions start in.
                        Pair<Boolean, Integer> pair = fillCommonData(sheet, memberRoleSheet, fun, commonCellStyle1, buCountMap, enableValidateTime, nextRowIndex, queryDimValue);
                        boolean sameWithRole = pair.getKey();
                        int dimNextColumnIndex = pair.getValue();

                        // Dimension cells are marked or filled only when the row does not follow
                        // the role's own range.
                        if (!sameWithRole) {
                            Map<String, MemberRoleSheet.Dim> allDimSet = new HashMap<>();
                            List<MemberRoleSheet.Dim> sortedDimList = groupDims.stream().sorted(getDimComparator()).collect(Collectors.toList());
                            for (MemberRoleSheet.Dim dim : sortedDimList) {
                                // A dim with structure projects is split into one copy per
                                // project. Each copy's values are the dim's own values followed by
                                // that project's values, and it is stored under number#project.
                                // This matches the hidden keys the header wrote.
                                if (null != dim.getStructProject() && !dim.getStructProject().isEmpty()) {
                                    dim.getStructProject().forEach(cf -> {
                                        List<DimValueBean> classifyDimValues = new ArrayList<>(dim.getDimValues());
                                        classifyDimValues.addAll(cf.getRight());
                                        MemberRoleSheet.Dim classifyDim = new MemberRoleSheet.Dim(
                                                dim.getGroupId(),
                                                dim.getId(),
                                                dim.getName(),
                                                dim.getNumber(),
                                                dim.getEnable(),
                                                dim.getDataSource(),
                                                new HashSet<>(dim.getStructProject()),
                                                dim.isAll(),
                                                classifyDimValues);
                                        // Keys that repeat within a group overwrite earlier
                                        // entries, so the last dim for a key wins.
                                        allDimSet.put(dim.getNumber() + '#' + cf.getLeft(), classifyDim);
                                    });
                                    continue;
                                }
                                // Dims without projects are keyed by number alone, like their
                                // header columns.
                                allDimSet.put(dim.getNumber(), dim);
                            }

                            // Walks every dimension column of this row up to the exclusive bound
                            // returned by the header. A column whose hidden key has no dim in this
                            // group is left unmarked.
                            for (; dimNextColumnIndex < lastColumnIndex; dimNextColumnIndex++) {
                                // Reading row 1 here works because the workbook keeps all rows in
                                // memory.
                                MemberRoleSheet.Dim dim = allDimSet.get(sheet.getRow(1).getCell(dimNextColumnIndex).getStringCellValue());
                                if (Objects.nonNull(dim)) {
                                    if (queryDimValue) {
                                        // A dim flagged as covering all values is written as "ALL"
                                        // instead of listing its values.
                                        String cellValue = "ALL";
                                        if (!dim.isAll()) {
                                            // Each value becomes code【name】, then the
                                            // contains-subordinates marker when set, then '；'.
                                            // Entries are joined by newlines. For example, two
                                            // values without the marker give "A1【X】；\nB2【Y】；". An
                                            // empty list gives an empty cell.
                                            cellValue = dim.getDimValues().stream().filter(Objects::nonNull).map(it -> String.format(
                                                    ResManager.loadKDString("%1$s【%2$s】%3$s；", "TemplateExcelWriter_1",
                                                            "hrmp-hrcs-formplugin", new Object[0]),
                                                    it.getDimValCode(), it.getDimValName(), it.isContainsSub() ? PermInitServiceHelper.getContainsSubText() : ""))
                                                    .reduce((acc, item) -> acc + "\n" + item).orElse("");
                                        }
                                        addCellRegion(sheet, nextRowIndex, dimNextColumnIndex, commonCellStyle1, cellValue);
                                    }
                                    // The cell is shaded pink whenever a matching dim exists, even
                                    // when values are not written because queryDimValue is false.
                                    setPinkBackground(sheet, nextRowIndex, dimNextColumnIndex, commonCellStyle1);
                                }
                            }
                        }
                        nextRowIndex ++;
                    }
                } else {
                    // A function with no usable dims still gets one row with the fixed columns,
                    // and no dimension cells are marked.
                    rowCount++;
                    fillCommonData(sheet, memberRoleSheet, fun, commonCellStyle1, buCountMap, enableValidateTime, nextRowIndex, queryDimValue);
                    nextRowIndex ++;
                }
            }
        }

        // Validations are added only when at least one body row was written. Without rows, no
        // hidden option sheet or name is created either.
        if (rowCount > 0) {
            // 下拉列表
            int dropDownIndex = enableValidateTime ? 8 : 6;
            // The data-scope drop-down goes on column 8 with validity dates or column 6 without,
            // the same datascope column as the header.
            DataValidationHelper helper = sheet.getDataValidationHelper();
            // The range runs from row 5 through row 5 + rowCount. With 3 body rows, for example,
            // that is rows 5–8, zero-based.
            CellRangeAddressList dataScopeValueList = new CellRangeAddressList(5, 5 + rowCount, dropDownIndex, dropDownIndex);
            String[] dataScopeItems = {
                    ResManager.loadKDString("自定义范围", "PermSheetHelper_24",
                            "hrmp-hrcs-formplugin", new Object[0]),
                    ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23",
                            "hrmp-hrcs-formplugin", new Object[0])
            };
            // An explicit list embeds the two data-scope options directly in the validation.
            DataValidationConstraint dataScopeValueConstraint = helper.createExplicitListConstraint(dataScopeItems);
            DataValidation dataScopeDataValidation = helper.createValidation(dataScopeValueConstraint, dataScopeValueList);
            sheet.addValidationData(dataScopeDataValidation);


            // The function-type drop-down uses the column right after data scope and the same row
            // range.
            CellRangeAddressList funValueList = new CellRangeAddressList(5, 5 + rowCount, dropDownIndex + 1, dropDownIndex + 1);
            // 职能类型
            String[] items = getFunctionTypeNames();

            // 隐藏工作表
            Sheet hiddenSheet = wb.createSheet("hiddenSheet");

            // Each function type name goes into column A of the hidden sheet, one per row,
            // starting at row 0.
            for (int index = 0; index < items.length; index++) {
                hiddenSheet.createRow(index).createCell(0).setCellValue(items[index]);
            }
            // The workbook name "hidden" points at A1 down to the last filled row. For example, 4
            // names give hiddenSheet!$A$1:$A$4. The formula list constraint reads its options
            // through this name. The sheet "hiddenSheet" and the name can be created only once per
            // workbook.
            Name wbName = wb.createName();
            wbName.setNameName("hidden");
            wbName.setRefersToFormula("hiddenSheet!$A$1:$A$" + items.length);
            DataValidationConstraint funValueConstraint = helper.createFormulaListConstraint("hidden");
            DataValidation funDataValidation = helper.createValidation(funValueConstraint, funValueList);
            sheet.addValidationData(funDataValidation);
            // Index 1 is the option sheet only when this member-role sheet was the first sheet in
            // the workbook.
            wb.setSheetHidden(1, true);
        }

        LOGGER.info("End addMemberRoleSheetBody.");
    }

    /**
     * Creates body row nextRowIndex and fills the member, organisation and role columns, the
     * optional validity dates, data scope, function type and business-unit orgs. It returns
     * whether the data scope is "same as role range" and the first dimension column: 11 with
     * validity dates, 9 without. Both match the header layout.
     */
    private Pair<Boolean, Integer> fillCommonData(SXSSFSheet sheet, MemberRoleSheet memberRoleSheet,
                                                  MemberRoleSheet.FunctionType fun, CellStyle commonCellStyle1,
                                                  Map<String, Integer> buCountMap, boolean enableValidateTime,
                                                  int nextRowIndex, boolean queryDimValue) {
        String dataScopeProperty = ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23",
                "hrmp-hrcs-formplugin", new Object[0]);
        // An explicit custom-enable flag takes precedence: "1" means custom range, and any other
        // non-empty value means same as role range.
        if (HRStringUtils.isNotEmpty(memberRoleSheet.getCustomEnable())) {
            dataScopeProperty = getCustomEnableStr(memberRoleSheet.getCustomEnable());
        } else {
            // Without the flag, a role whose property is "1" shows a blank scope if hrcs_rolebu
            // has a record for this role and function, and "custom range" otherwise. Any other
            // role property keeps the default "same as role range".
            if (HRStringUtils.equals("1", memberRoleSheet.getRoleProperty())) {
                int count = buCountMap.getOrDefault(memberRoleSheet.getRoleId() + "#" + fun.getId(), 0);
                dataScopeProperty = (count > 0) ? "" : ResManager.loadKDString("自定义范围", "PermSheetHelper_24",
                        "hrmp-hrcs-formplugin", new Object[0]);
            }
        }
        // The check compares against the localized label, so a blank scope also counts as not
        // same-with-role, and such rows get dimension cells.
        boolean sameWithRole = HRStringUtils.equals(dataScopeProperty, ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23",
                "hrmp-hrcs-formplugin", new Object[0]));
        // The row is created here with the body style. addCellRegion then fills its cells.
        sheet.createRow(nextRowIndex).setRowStyle(commonCellStyle1);
        addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1, memberRoleSheet.getMemberNumber());
        addCellRegion(sheet, nextRowIndex, 1, commonCellStyle1, memberRoleSheet.getMemberName());
        addCellRegion(sheet, nextRowIndex, 2, commonCellStyle1, memberRoleSheet.getOrgNumber());
        addCellRegion(sheet, nextRowIndex, 3, commonCellStyle1, memberRoleSheet.getOrgName());
        addCellRegion(sheet, nextRowIndex, 4, commonCellStyle1, memberRoleSheet.getRoleNumber());
        addCellRegion(sheet, nextRowIndex, 5, commonCellStyle1, memberRoleSheet.getRoleName());

        // Business-unit orgs are listed only when values are requested and the row does not follow
        // the role range. Each Triple gives code, name and a contains-subordinates flag, formatted
        // like the dimension values.
        int dimNextColumnIndex = 11;
        if (enableValidateTime) {
            addCellRegion(sheet, nextRowIndex, 6, commonCellStyle1, formatDate(memberRoleSheet.getValidStart()));
            addCellRegion(sheet, nextRowIndex, 7, commonCellStyle1, formatDate(memberRoleSheet.getValidEnd()));
            addCellRegion(sheet, nextRowIndex, 8, commonCellStyle1, dataScopeProperty);
            addCellRegion(sheet, nextRowIndex, 9, commonCellStyle1, fun.getName());
            cacheColumnWidth(9, fun.getName());
            if (queryDimValue && !sameWithRole) {
                addCellRegion(sheet, nextRowIndex, 10, commonCellStyle1, fun.getBuOrgs().stream().map(it -> String.format(
                                        ResManager.loadKDString("%1$s【%2$s】%3$s；", "TemplateExcelWriter_1",
                                                "hrmp-hrcs-formplugin", new Object[0]),
                                        it.getLeft(), it.getMiddle(), it.getRight() ? PermInitServiceHelper.getContainsSubText() : ""))
                                .reduce((acc, item) -> acc + "\n" + item).orElse(""));
            }
        } else {
            addCellRegion(sheet, nextRowIndex, 6, commonCellStyle1, dataScopeProperty);
            addCellRegion(sheet, nextRowIndex, 7, commonCellStyle1, fun.getName());
            cacheColumnWidth(7, fun.getName());
            if (queryDimValue && !sameWithRole) {
                addCellRegion(sheet, nextRowIndex, 8, commonCellStyle1, fun.getBuOrgs().stream().map(it -> String.format(
                                        ResManager.loadKDString("%1$s【%2$s】%3$s；", "TemplateExcelWriter_1",
                                                "hrmp-hrcs-formplugin", new Object[0]),
                                        it.getLeft(), it.getMiddle(), it.getRight() ? PermInitServiceHelper.getContainsSubText() : ""))
                                .reduce((acc, item) -> acc + "\n" + item).orElse(""));
            }
            // Without validity dates, every column after role name moves two places left, so
            // dimensions start at 9.
            dimNextColumnIndex = 9;
        }
        // Key is sameWithRole and value is the first dimension column. Only the dimension branch
        // of addMemberRoleSheetBody uses them.
        return Pair.of(sameWithRole, dimNextColumnIndex);
    }

    /**
     * 自定义角色--数据规则方案 - 底表格，头部
     * @param sheetName
     * @param memberRoleSheetList
     */
    public void addCustomRoleDataRuleSheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // 创建表格
        SXSSFSheet sheet = this.wb.createSheet(sheetName);

        // 增加 表头
        addCustomRoleDataRuleHeader(sheet);

        // 设置列宽
        sheet.setColumnWidth(2, 4900);
        // Fixed widths are in 1/256 of a character, so 4700 is about 18 characters. Columns 0 and
        // 1 keep the default width.
        sheet.setColumnWidth(3, 4500);
        sheet.setColumnWidth(4, 4700);
        sheet.setColumnWidth(5, 4700);
        sheet.setColumnWidth(6, 4700);
        sheet.setColumnWidth(7, 4700);
        sheet.setColumnWidth(8, 4700);
        sheet.setColumnWidth(9, 4900);
        sheet.setColumnWidth(10, 4700);
        sheet.setColumnWidth(11, 5000);
        sheet.setColumnWidth(12, 5300);

        // 增加 表体
        addCustomRoleDataRuleBody(sheet, sheetName, memberRoleSheetList, feedbackProgress);
    }

    /** 自定义角色--数据规则方案 - 头部
     */
    private void addCustomRoleDataRuleHeader(SXSSFSheet sheet) {
        // Same top layout as the member-role sheet, but each header occupies only row 2, so body
        // rows start at row 3. Must-input columns use the red style.
        String content;
        content = ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25",
                "hrmp-hrcs-formplugin", new Object[0]);
        // 注释行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), content);

        // 第2行,存储的是真实的字段标识(字段是固定的)
        addCellRegion(sheet, 1, 0).setCellValue("usernum");
        // Hidden keys for the 13 data-rule columns. The body writes its values in the same column
        // order.
        addCellRegion(sheet, 1, 1).setCellValue("username");
        addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, 3).setCellValue("orgname");
        addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, 5).setCellValue("rolename");

        addCellRegion(sheet, 1, 6).setCellValue("appnum");
        addCellRegion(sheet, 1, 7).setCellValue("appname");
        addCellRegion(sheet, 1, 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, 9).setCellValue("entityname");
        addCellRegion(sheet, 1, 10).setCellValue("perm");
        addCellRegion(sheet, 1, 11).setCellValue("rulenum");
        addCellRegion(sheet, 1, 12).setCellValue("rulename");
        // Row 1 exists because the cells above created it, so getRow returns it directly.
        sheet.getRow(1).setHidden(true);

        // 第3行，显示给用户的是可读的字段名
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        content = ResManager.loadKDString("*工号", "PermSheetHelper_6",
                "hrmp-hrcs-formplugin", new Object[0]);
        // Each label is a single cell in row 2; nothing is merged on this sheet.
        addCellRegion(sheet, 2, 0, mustCellStyle, content);
        content = ResManager.loadKDString("姓名", "PermSheetHelper_7",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 1, cellStyle, content);
        content = ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 2, mustCellStyle, content);
        content = ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 3, cellStyle, content);
        content = ResManager.loadKDString("*角色编码", "PermSheetHelper_10",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 4, mustCellStyle, content);
        content = ResManager.loadKDString("角色名称", "PermSheetHelper_11",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 5, cellStyle, content);

        content = ResManager.loadKDString("*应用编码", "PermSheetHelper_26",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 6, mustCellStyle, content);
        content = ResManager.loadKDString("应用名称", "PermSheetHelper_27",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 7, cellStyle, content);
        content = ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 8, mustCellStyle, content);
        content = ResManager.loadKDString("业务对象名称", "PermSheetHelper_29",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 9, cellStyle, content);
        content = ResManager.loadKDString("*权限项", "PermSheetHelper_30",
                "hrmp-hrcs-formplugin", new Object[0]);
        // The permission-item header carries a hint that multiple values are allowed and that an
        // empty value applies the scheme to all permission items.
        addCellRegion(sheet, 2, 10, cellStyle, content, ResManager.loadKDString("允许录入多个值。值为空时，默认角色下业务对象的所有权限项范围都按同个数据规则方案。","PermSheetHelper_47",
                "hrmp-hrcs-formplugin", new Object[0]));
        content = ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 11, mustCellStyle, content);
        content = ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 12, cellStyle, content);
    }

    /**
     * Writes one row per data rule of each member-role entry, repeating the member, organisation
     * and role columns on every row. Entries with no data rules add no rows.
     */
    private void addCustomRoleDataRuleBody(SXSSFSheet sheet, String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {

        // 起始行
        int nextRowIndex = 3;
        // 普通行样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {

            // nextRowIndex keeps running across all entries, so rows are contiguous from row 3.
            for (MemberRoleSheet.DataRule dataRule : memberRoleSheet.getDataRules()) {
                addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1, memberRoleSheet.getMemberNumber());
                addCellRegion(sheet, nextRowIndex, 1, commonCellStyle1, memberRoleSheet.getMemberName());
                addCellRegion(sheet, nextRowIndex, 2, commonCellStyle1, memberRoleSheet.getOrgNumber());
                addCellRegion(sheet, nextRowIndex, 3, commonCellStyle1, memberRoleSheet.getOrgName());
                addCellRegion(sheet, nextRowIndex, 4, commonCellStyle1, memberRoleSheet.getRoleNumber());
                addCellRegion(sheet, nextRowIndex, 5, commonCellStyle1, memberRoleSheet.getRoleName());

                addCellRegion(sheet, nextRowIndex, 6, commonCellStyle1, dataRule.getAppNumber());
                addCellRegion(sheet, nextRowIndex, 7, commonCellStyle1, dataRule.getAppName());

                addCellRegion(sheet, nextRowIndex, 8, commonCellStyle1, dataRule.getEntityNumber());
                addCellRegion(sheet, nextRowIndex, 9, commonCellStyle1, dataRule.getEntityName());

                addCellRegion(sheet, nextRowIndex, 10, commonCellStyle1, dataRule.getPermItemName());
                addCellRegion(sheet, nextRowIndex, 11, commonCellStyle1, dataRule.getDataRuleSchemeNumber());
                addCellRegion(sheet, nextRowIndex, 12, commonCellStyle1, dataRule.getDataRuleSchemeName());
                nextRowIndex ++;
            }
        }
    }

    /**
     * 自定义角色--基础资料权限-数据范围属性 - 底表格，头部
     * @param sheetName
     * @param memberRoleSheetList
     */
    public void addCustomRoleBaseDataDataScopePropertySheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // 创建表格
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        // 增加 表头
        addCustomRoleBaseDataDataScopePropertyHeader(sheet);
        // 设置列宽
        sheet.setColumnWidth(2, 4900);
        // Column 13 is wider for the rule-scheme name, the last of this sheet's 14 columns.
        sheet.setColumnWidth(3, 4500);
        sheet.setColumnWidth(4, 4700);
        sheet.setColumnWidth(5, 4700);
        sheet.setColumnWidth(6, 4700);
        sheet.setColumnWidth(7, 4700);
        sheet.setColumnWidth(8, 4700);
        sheet.setColumnWidth(9, 4900);
        sheet.setColumnWidth(10, 4900);
        sheet.setColumnWidth(11, 4700);
        sheet.setColumnWidth(12, 5000);
        sheet.setColumnWidth(13, 5300);
        // 增加 表体
        addCustomRoleBaseDataDataScopePropertyBody(sheet, sheetName, memberRoleSheetList, feedbackProgress);
    }

    /** 自定义角色--基础资料权限-数据范围属性 - 头部
     */
    private void addCustomRoleBaseDataDataScopePropertyHeader(SXSSFSheet sheet) {
        // Same layout as the data-rule header, with two extra base-data columns at 10 and 11,
        // which push the rule scheme to 12 and 13.
        String content;
        content = ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25",
                "hrmp-hrcs-formplugin", new Object[0]);
        // 注释行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), content);

        // 第2行,存储的是真实的字段标识(字段是固定的)
        addCellRegion(sheet, 1, 0).setCellValue("usernum");
        addCellRegion(sheet, 1, 1).setCellValue("username");
        addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, 3).setCellValue("orgname");
        addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, 5).setCellValue("rolename");

        addCellRegion(sheet, 1, 6).setCellValue("appnum");
        addCellRegion(sheet, 1, 7).setCellValue("appname");
        addCellRegion(sheet, 1, 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, 9).setCellValue("entityname");
        // The base-data property and its name fill the two extra columns.
        addCellRegion(sheet, 1, 10).setCellValue("basedataprop");
        addCellRegion(sheet, 1, 11).setCellValue("basedataname");
        addCellRegion(sheet, 1, 12).setCellValue("rulenum");
        addCellRegion(sheet, 1, 13).setCellValue("rulename");
        sheet.getRow(1).setHidden(true);

        // 第3行，显示给用户的是可读的字段名
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        content = ResManager.loadKDString("*工号", "PermSheetHelper_6",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 0, mustCellStyle, content);
        content = ResManager.loadKDString("姓名", "PermSheetHelper_7",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 1, cellStyle, content);
        content = ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 2, mustCellStyle, content);
        content = ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 3, cellStyle, content);
        content = ResManager.loadKDString("*角色编码", "PermSheetHelper_10",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 4, mustCellStyle, content);
        content = ResManager.loadKDString("角色名称", "PermSheetHelper_11",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 5, cellStyle, content);

        content = ResManager.loadKDString("*应用编码", "PermSheetHelper_26",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 6, mustCellStyle, content);
        content = ResManager.loadKDString("应用名称", "PermSheetHelper_27",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 7, cellStyle, content);
        content = ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 8, mustCellStyle, content);
        content = ResManager.loadKDString("业务对象名称", "PermSheetHelper_29",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 9, cellStyle, content);
        content = ResManager.loadKDString("基础资料属性", "PermSheetHelper_33",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 10, mustCellStyle, content);
        content = ResManager.loadKDString("基础资料名称", "PermSheetHelper_34",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 11, cellStyle, content);
        content = ResManager.loadKDString("*数据规则方案编码", "PermSheetHelper_35",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 12, mustCellStyle, content);
        content = ResManager.loadKDString("数据规则方案名称", "PermSheetHelper_36",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 13, cellStyle, content);
    }

    /**
     * One row per base-data rule, starting at row 3. Values are written in the same order as the
     * hidden keys: app, entity, property key and name, then rule scheme.
     */
    private void addCustomRoleBaseDataDataScopePropertyBody(SXSSFSheet sheet, String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {

        // 起始行
        int nextRowIndex = 3;
        // 普通行样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {

            // An entry without base-data rules adds no rows.
            for (MemberRoleSheet.BaseDataRule baseDataRule : memberRoleSheet.getBaseDataRules()) {
                addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1, memberRoleSheet.getMemberNumber());
                addCellRegion(sheet, nextRowIndex, 1, commonCellStyle1, memberRoleSheet.getMemberName());
                addCellRegion(sheet, nextRowIndex, 2, commonCellStyle1, memberRoleSheet.getOrgNumber());
                addCellRegion(sheet, nextRowIndex, 3, commonCellStyle1, memberRoleSheet.getOrgName());
                addCellRegion(sheet, nextRowIndex, 4, commonCellStyle1, memberRoleSheet.getRoleNumber());
                addCellRegion(sheet, nextRowIndex, 5, commonCellStyle1, memberRoleSheet.getRoleName());

                addCellRegion(sheet, nextRowIndex, 6, commonCellStyle1, baseDataRule.getAppNumber());
                addCellRegion(sheet, nextRowIndex, 7, commonCellStyle1, baseDataRule.getAppName());

                addCellRegion(sheet, nextRowIndex, 8, commonCellStyle1, baseDataRule.getEntityNumber());
                addCellRegion(sheet, nextRowIndex, 9, commonCellStyle1, baseDataRule.getEntityName());

                addCellRegion(sheet, nextRowIndex, 10, commonCellStyle1, baseDataRule.getPropKey());
                addCellRegion(sheet, nextRowIndex, 11, commonCellStyle1, baseDataRule.getPropEntityName());
                addCellRegion(sheet, nextRowIndex, 12, commonCellStyle1, baseDataRule.getDataRuleSchemeNumber());
                addCellRegion(sheet, nextRowIndex, 13, commonCellStyle1, baseDataRule.getDataRuleSchemeName());
                nextRowIndex ++;
            }
        }
    }

    /**
     * 自定义角色--字段权限 - 底表格，头部
     * @param sheetName
     * @param memberRoleSheetList
     */
    public void addCustomRolePropertyPermSheet(String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {
        // 创建表格
        SXSSFSheet sheet = this.wb.createSheet(sheetName);
        // 增加 表头
        addCustomRolePropertyPermHeader(sheet);
        // 设置列宽
        sheet.setColumnWidth(2, 4900);
        // Columns 12 and 13 (view and edit) keep the default width.
        sheet.setColumnWidth(3, 4500);
        sheet.setColumnWidth(4, 4700);
        sheet.setColumnWidth(5, 4700);
        sheet.setColumnWidth(6, 4700);
        sheet.setColumnWidth(7, 4700);
        sheet.setColumnWidth(8, 4700);
        sheet.setColumnWidth(9, 4900);
        sheet.setColumnWidth(10, 4900);
        sheet.setColumnWidth(11, 4700);

        // 增加 表体
        addCustomRolePropertyPermBody(sheet, sheetName, memberRoleSheetList, feedbackProgress);
    }

    /** 自定义角色--字段权限 - 头部
     */
    private void addCustomRolePropertyPermHeader(SXSSFSheet sheet) {
        // Field-permission header: the usual member and role columns, then app, entity, field, and
        // the view and edit flags at 12 and 13.
        String content;
        content = ResManager.loadKDString("说明1、页签名称不允许修改；2、标*的记录为必填项；3、请将鼠标移到标题行查看字段录入要求", "PermSheetHelper_25",
                "hrmp-hrcs-formplugin", new Object[0]);
        // 注释行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), content);

        // 第2行,存储的是真实的字段标识(字段是固定的)
        addCellRegion(sheet, 1, 0).setCellValue("usernum");
        addCellRegion(sheet, 1, 1).setCellValue("username");
        addCellRegion(sheet, 1, 2).setCellValue("orgnum");
        addCellRegion(sheet, 1, 3).setCellValue("orgname");
        addCellRegion(sheet, 1, 4).setCellValue("rolenum");
        addCellRegion(sheet, 1, 5).setCellValue("rolename");

        addCellRegion(sheet, 1, 6).setCellValue("appnum");
        addCellRegion(sheet, 1, 7).setCellValue("appname");
        addCellRegion(sheet, 1, 8).setCellValue("entitynum");
        addCellRegion(sheet, 1, 9).setCellValue("entityname");
        // The field key and name come from the field permission's number and name.
        addCellRegion(sheet, 1, 10).setCellValue("fieldprop");
        addCellRegion(sheet, 1, 11).setCellValue("fieldname");
        addCellRegion(sheet, 1, 12).setCellValue("view");
        addCellRegion(sheet, 1, 13).setCellValue("edit");
        this.getRow(sheet, 1).setHidden(true);

        // 第3行，显示给用户的是可读的字段名
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        content = ResManager.loadKDString("*工号", "PermSheetHelper_6",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 0, mustCellStyle, content);
        content = ResManager.loadKDString("姓名", "PermSheetHelper_7",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 1, cellStyle, content);
        content = ResManager.loadKDString("*HR管理组织编码", "PermSheetHelper_8",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 2, mustCellStyle, content);
        content = ResManager.loadKDString("HR管理组织名称", "PermSheetHelper_9",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 3, cellStyle, content);
        content = ResManager.loadKDString("*角色编码", "PermSheetHelper_10",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 4, mustCellStyle, content);
        content = ResManager.loadKDString("角色名称", "PermSheetHelper_11",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 5, cellStyle, content);

        content = ResManager.loadKDString("*应用编码", "PermSheetHelper_26",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 6, mustCellStyle, content);
        content = ResManager.loadKDString("应用名称", "PermSheetHelper_27",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 7, cellStyle, content);
        content = ResManager.loadKDString("*业务对象编码", "PermSheetHelper_28",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 8, mustCellStyle, content);
        content = ResManager.loadKDString("业务对象名称", "PermSheetHelper_29",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 9, cellStyle, content);
        content = ResManager.loadKDString("字段属性", "PermSheetHelper_37",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 10, mustCellStyle, content);
        content = ResManager.loadKDString("字段名称", "PermSheetHelper_38",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 11, cellStyle, content);
        content = ResManager.loadKDString("*查看", "PermSheetHelper_39",
                "hrmp-hrcs-formplugin", new Object[0]);
        // The view and edit headers each hint that the accepted values are the allowed and
        // not-allowed labels, which are exactly what getFieldBanStr writes.
        addCellRegion(sheet, 2, 12, mustCellStyle, content, ResManager.loadKDString("输入值：允许/不允许。", "PermSheetHelper_48",
                "hrmp-hrcs-formplugin", new Object[0]));
        content = ResManager.loadKDString("*编辑", "PermSheetHelper_40",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, 2, 13, mustCellStyle, content, ResManager.loadKDString("录入值：允许/不允许。\n录入要求：不允许查看时，请设置为不允许编辑。", "PermSheetHelper_49",
                "hrmp-hrcs-formplugin", new Object[0]));
    }

    /**
     * Writes one row per field permission, starting at row 3. The two boolean flags are turned
     * into localized allowed or not-allowed text.
     */
    private void addCustomRolePropertyPermBody(SXSSFSheet sheet, String sheetName, List<MemberRoleSheet> memberRoleSheetList, Consumer<Triple<String, Long, Long>> feedbackProgress) {

        // 起始行
        int nextRowIndex = 3;
        // 普通行样式
        CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");

        for (MemberRoleSheet memberRoleSheet : memberRoleSheetList) {

            for (MemberRoleSheet.FieldPerm fieldPerm : memberRoleSheet.getFieldPerms()) {
                addCellRegion(sheet, nextRowIndex, 0, commonCellStyle1, memberRoleSheet.getMemberNumber());
                addCellRegion(sheet, nextRowIndex, 1, commonCellStyle1, memberRoleSheet.getMemberName());
                addCellRegion(sheet, nextRowIndex, 2, commonCellStyle1, memberRoleSheet.getOrgNumber());
                addCellRegion(sheet, nextRowIndex, 3, commonCellStyle1, memberRoleSheet.getOrgName());
                addCellRegion(sheet, nextRowIndex, 4, commonCellStyle1, memberRoleSheet.getRoleNumber());
                addCellRegion(sheet, nextRowIndex, 5, commonCellStyle1, memberRoleSheet.getRoleName());

                addCellRegion(sheet, nextRowIndex, 6, commonCellStyle1, fieldPerm.getAppNumber());
                addCellRegion(sheet, nextRowIndex, 7, commonCellStyle1, fieldPerm.getAppName());

                addCellRegion(sheet, nextRowIndex, 8, commonCellStyle1, fieldPerm.getEntityNumber());
                addCellRegion(sheet, nextRowIndex, 9, commonCellStyle1, fieldPerm.getEntityName());

                addCellRegion(sheet, nextRowIndex, 10, commonCellStyle1, fieldPerm.getFieldNumber());
                addCellRegion(sheet, nextRowIndex, 11, commonCellStyle1, fieldPerm.getFieldName());

                // A true noView or noEdit flag becomes "not allowed", and false becomes "allowed".
                addCellRegion(sheet, nextRowIndex, 12, commonCellStyle1, getFieldBanStr(fieldPerm.isNoView()));
                addCellRegion(sheet, nextRowIndex, 13, commonCellStyle1, getFieldBanStr(fieldPerm.isNoEdit()));
                nextRowIndex ++;
            }
        }
    }

    /**
     * Keeps the largest byte length seen for each column. A null label counts as 0, so it never
     * shrinks a width. The length uses the platform default charset: under UTF-8, "姓名" counts as 6
     * bytes and "username" as 8.
     */
    protected void cacheColumnWidth(int columnIndex, String content) {
        this.columnWidthMap.put(columnIndex, Math.max(
                columnWidthMap.getOrDefault(columnIndex, 0),
                Optional.ofNullable(content).map(it -> it.getBytes().length).orElseGet(() -> 0)
        ));
    }

    /**
     * 根据是否不允许, 获取 禁用/启用 串
     * @param isBan 是否不允许
     * @return 中文
     */
    protected String getFieldBanStr(boolean isBan) {
        // Returns the localized not-allowed label for true and the allowed label for false.
        String resultStr;
        if (isBan) {
            // 不允许
            resultStr = ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin", new Object[0]);
        } else {
            // 允许
            resultStr = ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin", new Object[0]);
        }
        return resultStr;
    }

    /**
     * Only "1" maps to custom range; null, empty and any other value map to same as role range.
     */
    private String getCustomEnableStr(String customEnable) {
        if (HRStringUtils.equals(customEnable, "1")) {
            return ResManager.loadKDString("自定义范围", "PermSheetHelper_24",
                    "hrmp-hrcs-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23",
                "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * Orders dims so those with structure projects come first. Ties are broken by the reverse
     * natural order of getEnable, then by lower-cased data source. The header and body both sort
     * with it.
     */
    private Comparator<MemberRoleSheet.Dim> getDimComparator() {
        Comparator<MemberRoleSheet.Dim> comparator;
        comparator = (it1, it2) -> {
            // Two dims that both have projects compare equal at this stage, and the later
            // comparators decide their order.
            if (CollectionUtils.isNotEmpty(it1.getStructProject()) && CollectionUtils.isNotEmpty(it2.getStructProject())) {
                return 0;
            }
            if (CollectionUtils.isNotEmpty(it1.getStructProject())) {
                return -1;
            }
            if (CollectionUtils.isNotEmpty(it2.getStructProject())) {
                return 1;
            }
            return 0;
        };

        // The enable value is sorted in descending order. The data source is compared without
        // regard to case, so "OrgTeam" and "orgteam" tie.
        comparator = comparator
                .thenComparing(MemberRoleSheet.Dim::getEnable, Comparator.reverseOrder())
                .thenComparing(it -> it.getDataSource().toLowerCase());
        return comparator;
    }
}
