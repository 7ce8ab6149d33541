/*
 * Static validators for a working-calendar form's data entity: each method checks one area (basic
 * fields, public holidays, exception dates, applicability scope) and throws a KDBizException with
 * a localized message at the first rule broken. No state is shared between calls, so the checks
 * can run independently. checkHoliday also edits the entity, removing holiday rows whose date is
 * empty. checkBasicData additionally asks WorkingPlanServiceHelper whether another plan already
 * uses the same number or name.
 */
package kd.hr.hrcs.formplugin.web.calendar;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.calendar.WorkingPlanServiceHelper;

/**
 * 工作日历表单校验
 */
public class WorkingPlanCheckUtil {

    /**
     * 校验基本属性
     *
     * @param dataEntity
     * @throws KDBizException
     */
    public static void checkBasicData(DynamicObject dataEntity, Long wpId) throws KDBizException {
        // 1编号必填
        String number = dataEntity.getString("number");
        // Checks run in a fixed order and stop at the first failure, so the user only ever sees
        // one message per save attempt.
        if (HRStringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("编码(number)不能为空，请输入编码。", "WorkingPlanFormPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // 2名称必填
        String name = dataEntity.getString("name");
        if (HRStringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("请输入名称。", "WorkingPlanFormPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // 3有效期开始日期必填
        Object startDate = dataEntity.get("startdate");
        if (startDate == null) {
            throw new KDBizException(ResManager.loadKDString("有效期开始日期(startdate)不能为空，请选择有效期开始日期。", "WorkingPlanFormPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // 4有效期结束日期必填
        Object endDate = dataEntity.get("enddate");
        if (endDate == null) {
            throw new KDBizException(ResManager.loadKDString("有效期结束日期(enddate)不能为空，请选择有效期结束日期。", "WorkingPlanFormPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // 11国家必填
        DynamicObject dyCountry = dataEntity.getDynamicObject("countryid");
        if (dyCountry == null) {
            throw new KDBizException(ResManager.loadKDString("请选择国家，国家不能为空。", "WorkingPlanFormPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // 12工作日模式必填
        DynamicObject dyWorkTime = dataEntity.getDynamicObject("workingtime");
        if (dyWorkTime == null) {
            throw new KDBizException(ResManager.loadKDString("工作日模式不允许为空。", "WorkingPlanFormPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
        }
        // The field name, the entered value and wpId go to the helper, and a true result rejects
        // the save. Uniqueness is checked before length, so an over-long duplicate code reports
        // the duplicate first.
        if (WorkingPlanServiceHelper.isExistsOtherWorkingPlan("number", number, wpId)) {
            throw new KDBizException(ResManager.loadKDString("编码(number)已存在，请重新输入。", "WorkingPlanFormPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (WorkingPlanServiceHelper.isExistsOtherWorkingPlan("name", name, wpId)) {
            throw new KDBizException(ResManager.loadKDString("名称已存在，请输入新的名称。", "WorkingPlanFormPlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
        }
        // The limit counts String.length characters: a 50-character code passes and a 51-character
        // one is rejected.
        if (number.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("编码(number)长度不能超过50个字符。", "WorkingPlanFormPlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (name.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("名称长度不得超过50个字符。", "WorkingPlanFormPlugin_9", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    /**
     * 校验公共假期,节假日不能相同
     *
     * @param dataEntity
     * @throws KDBizException
     */
    public static void checkHoliday(DynamicObject dataEntity) throws KDBizException {
        // 7公假日期
        DynamicObjectCollection entryentity2 = dataEntity.getDynamicObjectCollection("entryentity2");
        // The row counter advances only for rows that are kept, so the row numbers in the message
        // count non-empty holiday rows, not raw grid positions.
        int i = 1;
        Map<String, Integer> valueMap = Maps.newHashMapWithExpectedSize(10);
        Iterator<DynamicObject> iterator = entryentity2.iterator();
        while (iterator.hasNext()) {
            DynamicObject dyEntity = iterator.next();
            if (dyEntity.get("holiday1") == null) {
                // Removing through the iterator changes the entity's own entry collection, so rows
                // without a holiday date are dropped from the data that is saved.
                iterator.remove();
                continue;
            }
            String holiday = dyEntity.getString("holiday1");
            checkProperty(i++, holiday, valueMap);
        }
    }

    /**
     * valueMap remembers the first row number for each holiday value. For example, with rows "A",
     * "B", "A", the third row finds "A" already mapped to row 1 and raises an error naming rows 1
     * and 3. Empty values are neither checked nor recorded.
     */
    private static void checkProperty(int i, String value, Map<String, Integer> valueMap) throws KDBizException {
        if (!StringUtils.isEmpty(value)) {
            if (null != valueMap.get(value)) {
                String msg = ResManager.loadKDString("公共假期第%1$s，%2$s行: 节假日不允许相同。",
                        "WorkingPlanFormPlugin_10", "hrmp-hrcs-formplugin", new Object[0]);
                // Locale.ROOT keeps the number formatting locale-neutral. %1$s is the earlier row
                // with the same value and %2$s is the current row.
                throw new KDBizException(String.format(Locale.ROOT, msg, valueMap.get(value), i));
            } else {
                valueMap.put(value, i);
            }
        }
    }

    /**
     * 校验例外日期
     *
     * @param dataEntity
     * @throws KDBizException
     */
    public static void checkOtherDay(DynamicObject dataEntity) throws KDBizException {
        DynamicObjectCollection entryentity1 = dataEntity.getDynamicObjectCollection("entryentity1");
        // Unlike the holiday check, this counter also advances for rows with an empty date, so the
        // reported row numbers match the rows' positions in the grid.
        int i = 1;
        Map<String, Integer> otherRowMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject dyEntity : entryentity1) {
            Date date = (Date) dyEntity.get("date1");
            if (date == null) {
                i++;
                continue;
            }
            // Duplicates are detected by comparing the HRDateTimeUtils.format text of each date,
            // not the Date objects themselves.
            String dateStr = HRDateTimeUtils.format(date);
            if (null != otherRowMap.get(dateStr)) {
                String msg = ResManager.loadKDString("例外日期第%1$s，%2$s行：日期不能相同。", "WorkingPlanFormPlugin_11", "hrmp-hrcs-formplugin", new Object[0]);
                throw new KDBizException(String.format(Locale.ROOT, msg, otherRowMap.get(dateStr), i));
            } else {
                Date startDate = dataEntity.getDate("startdate");
                Date endDate = dataEntity.getDate("enddate");
                // before and after are strict comparisons, so a date equal to the validity start
                // or end date is accepted. Only dates outside that range fail.
                if (date.before(startDate) || date.after(endDate)) {
                    throw new KDBizException(ResManager.loadKDString("例外日期需在日历有效期内。", "WorkingPlanFormPlugin_28", "hrmp-hrcs-formplugin", new Object[0]));
                }
                // The row is recorded only after it passes the range check. Post-increment stores
                // the current row number, then moves the counter on to the next row.
                otherRowMap.put(dateStr, i++);
            }
        }
    }

    /**
     * 校验适用范围
     *
     * @param dataEntity
     * @throws KDBizException
     */
    public static void checkScope(DynamicObject dataEntity) throws KDBizException {
        // 1工作地
        DynamicObjectCollection workPlace = dataEntity.getDynamicObjectCollection("workplace");
        Boolean isAllWorkPlace = dataEntity.getBoolean("locationall");
        // Each of the four scope groups needs either at least one selected row or its "all" flag
        // set; either one alone is enough. The groups are checked in order and the first empty one
        // stops validation.
        if (workPlace.size() < 1 && !isAllWorkPlace) {
            throw new KDBizException(ResManager.loadKDString("请选择工作地或者勾选全部。", "WorkingPlanFormPlugin_12", "hrmp-hrcs-formplugin",
                    new Object[0]));
        }

        // 2组织团队
        DynamicObjectCollection orgTeam = dataEntity.getDynamicObjectCollection("orgteam");
        Boolean isAllOrgTeam = dataEntity.getBoolean("orgteamall");
        if (orgTeam.size() < 1 && !isAllOrgTeam) {
            throw new KDBizException(ResManager.loadKDString("请选择组织团队或者勾选全部。", "WorkingPlanFormPlugin_13", "hrmp-hrcs-formplugin",
                    new Object[0]));
        }

        //  3管理范围
        DynamicObjectCollection controlScope = dataEntity.getDynamicObjectCollection("controlscope");
        Boolean isAllControlScope = dataEntity.getBoolean("controlscopeall");
        if (controlScope.size() < 1 && !isAllControlScope) {
            throw new KDBizException(ResManager.loadKDString("请选择所属管理范围，或勾选全部。", "WorkingPlanFormPlugin_14", "hrmp-hrcs"
                    + "-formplugin", new Object[0]));
        }

        // 4法人机构
        DynamicObjectCollection legalPersionOrg = dataEntity.getDynamicObjectCollection("legalpersionorg");
        Boolean isAllLegalPersionOrg = dataEntity.getBoolean("legalorgall");
        if (legalPersionOrg.size() < 1 && !isAllLegalPersionOrg) {
            throw new KDBizException(ResManager.loadKDString("请选择法人机构或者勾选全部。", "WorkingPlanFormPlugin_15", "hrmp-hrcs-formplugin",
                    new Object[0]));
        }
    }
}
