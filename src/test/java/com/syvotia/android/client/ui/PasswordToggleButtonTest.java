package com.syvotia.android.client.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordToggleButtonTest {

    @Test
    public void clickShowsThenMasksThePassword() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText password = new EditText(activity);
        PasswordToggleButton toggle = new PasswordToggleButton(activity);

        toggle.setPasswordField(password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        toggle.performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        toggle.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
