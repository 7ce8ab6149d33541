/*
 * Checks that the prompt builders place the total, success and failure counts in that argument
 * order, and checks the fixed delete and nothing-selected prompts.
 */
package kd.hr.hrcs.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ComPromptsTest {
    @Test
    void countedPromptsPlaceTheirThreeNumbers() {
        assertEquals("共5条数据，启用成功4条，失败1条。", ComPrompts.EnableTitle(5, 4, 1));
        assertEquals("共3条数据，禁用成功1条，失败2条。", ComPrompts.DisableTitle(3, 1, 2));
        assertEquals("共2条数据，删除成功2条，失败0条。", ComPrompts.DeleteTitle(2, 2, 0));
        assertEquals("删除成功。", ComPrompts.DeleteTitle());
        assertEquals("请选择要执行的数据。", ComPrompts.noSelected());
    }
}
