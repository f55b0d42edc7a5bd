/*
 * Checks that PCHelperConstant.isJobEnabled follows a job's trigger key as the shared test backend
 * changes its value.
 */
package com.pg.helper.constant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.TestBackend;

import org.junit.jupiter.api.Test;

class PCHelperConstantTest {

  @Test
  void isJobEnabledReadsTheTriggerKeyOfTheFileNamedByPgConfig() throws Exception {
    TestBackend backend = TestBackend.get();
    backend.set("syncDeleteTrigger", "false");
    assertFalse(PCHelperConstant.isJobEnabled("syncDeleteTrigger"));
    backend.set("syncDeleteTrigger", "true");
    assertTrue(PCHelperConstant.isJobEnabled("syncDeleteTrigger"));
    // A key that was never set reads as disabled rather than failing.
    assertFalse(PCHelperConstant.isJobEnabled("noSuchJobTrigger"));
  }
}
