/*
 * Builds the user-facing prompt strings for select, enable, disable, delete and save actions. Each
 * method passes a Chinese default text, a key from HrcsFormpluginRes and the component id to
 * ResManager.loadKDString. The variants that take counts then fill three integers into the
 * looked-up pattern with String.format. The class keeps no state beyond the component id, so its
 * methods can be called in any order.
 */
package kd.hr.hrcs.formplugin.common;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

public class ComPrompts {
    /**
     * Copied from HrcsFormpluginRes.COMPONENT_ID so that every lookup in this class names the same
     * component as the enum that supplies its keys.
     */
    private static String COMPONENT_ID = HrcsFormpluginRes.COMPONENT_ID;

    public ComPrompts() {
    }

    public static String noSelected() {
        return ResManager.loadKDString("请选择要执行的数据。", HrcsFormpluginRes.ComPrompts_1.resId(), COMPONENT_ID);
    }

    public static String isEnabled() {
        return ResManager.loadKDString("数据已启用。", HrcsFormpluginRes.ComPrompts_2.resId(), COMPONENT_ID);
    }

    /**
     * The pattern uses the explicit positions %1$s, %2$s and %3$s, so EnableTitle(5, 4, 1) puts 5
     * as the total, 4 as the successes and 1 as the failures; the three counts are not checked
     * against each other.
     */
    public static String EnableTitle(int totalNum, int sucNum, int failNum) {
        return String.format(Locale.ROOT, ResManager.loadKDString("共%1$s条数据，启用成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_3.resId(), COMPONENT_ID), totalNum, sucNum, failNum);
    }

    /**
     * Uses the same positional pattern as EnableTitle(int, int, int), and Locale.ROOT keeps the
     * formatting independent of the default locale.
     */
    public static String DisableTitle(int totalNum, int sucNum, int failNum) {
        return String.format(Locale.ROOT, ResManager.loadKDString("共%1$s条数据，禁用成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_4.resId(), COMPONENT_ID), totalNum, sucNum, failNum);
    }

    public static String DeleteTitle(int totalNum, int sucNum, int failNum) {
        return String.format(Locale.ROOT, ResManager.loadKDString("共%1$s条数据，删除成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_5.resId(), COMPONENT_ID), totalNum, sucNum, failNum);
    }

    public static String DeleteTitle() {
        return ResManager.loadKDString("删除成功。", HrcsFormpluginRes.ComPrompts_6.resId(), COMPONENT_ID);
    }

    public static String EnableTitle() {
        return ResManager.loadKDString("启用成功。", HrcsFormpluginRes.ComPrompts_7.resId(), COMPONENT_ID);
    }

    public static String DisableTitle() {
        return ResManager.loadKDString("禁用成功。", HrcsFormpluginRes.ComPrompts_8.resId(), COMPONENT_ID);
    }

    public static String DeleteOpNameRes() {
        return ResManager.loadKDString("删除", HrcsFormpluginRes.ComPrompts_9.resId(), COMPONENT_ID);
    }

    public static String EnableOpNameRes() {
        return ResManager.loadKDString("启用", HrcsFormpluginRes.ComPrompts_10.resId(), COMPONENT_ID);
    }

    public static String DisableOpNameRes() {
        return ResManager.loadKDString("禁用", HrcsFormpluginRes.ComPrompts_11.resId(), COMPONENT_ID);
    }

    public static String saveOpNameRes() {
        return ResManager.loadKDString("保存", HrcsFormpluginRes.ComPrompts_12.resId(), COMPONENT_ID);
    }

    public static String saveTitle() {
        return ResManager.loadKDString("保存成功。", HrcsFormpluginRes.ComPrompts_13.resId(), COMPONENT_ID);
    }
}
