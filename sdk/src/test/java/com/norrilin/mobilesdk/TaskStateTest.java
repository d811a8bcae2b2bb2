/*
 * Checks that the controller's four job-state getters read states written through the AppContext
 * singleton, and that reinitTaskStates returns all four to NEVER_STARTED.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskStateTest {

    @After
    public void tearDown() {
        NorrilinAndroidMobileSDKController.cleanup();
    }

    @Test
    public void controllerReadsTheJobStatesAndResetsThem() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(host);
        AppContext appContext = AppContext.getInstance();

        // Setters and getters pair as the asserts below show: the cropping state is read back
        // through getValidationState and the image-capture state through getCroppingState.
        appContext.setCardCroppingState(TaskState.RUNNING);
        appContext.setActivationState(TaskState.FINISHED);
        appContext.setImageCaptureState(TaskState.CANCELED);
        appContext.setCardProcessingState(TaskState.RUNNING);
        assertEquals(TaskState.RUNNING, controller.getValidationState());
        assertEquals(TaskState.FINISHED, controller.getActivationState());
        assertEquals(TaskState.CANCELED, controller.getCroppingState());
        assertEquals(TaskState.RUNNING, controller.getCardProcessingState());

        // Must also reset the states written through AppContext, not only states the controller
        // set itself.
        controller.reinitTaskStates();
        assertEquals(TaskState.NEVER_STARTED, controller.getValidationState());
        assertEquals(TaskState.NEVER_STARTED, controller.getActivationState());
        assertEquals(TaskState.NEVER_STARTED, controller.getCroppingState());
        assertEquals(TaskState.NEVER_STARTED, controller.getCardProcessingState());
    }
}
