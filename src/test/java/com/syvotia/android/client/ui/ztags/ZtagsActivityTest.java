package com.syvotia.android.client.ui.ztags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.AppSession;
import com.syvotia.android.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvotia.android.client.ShadowMimeBitmapFactory;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMimeBitmapFactory.class)
public class ZtagsActivityTest {

    private static Fragment shown(AppSession app) {
        return ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View view(AppSession app, int id) {
        return shown(app).getView().findViewById(id);
    }

    /** The names the ztag list shows. */
    private static String list(AppSession app) {
        if (!(shown(app) instanceof ZtagsIntroFragment) || shown(app).getView() == null) return "?";
        RecyclerView rows = (RecyclerView) view(app, R.id.ztags_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.append(((TextView) rows.getChildAt(i).findViewById(R.id.ztag_name)).getText()).append(';');
        return names.toString();
    }

    /** A vehicle ztag is created (createztag), listed (getztags), renamed (updateztag) and deleted (deleteztag). */
    @Test
    public void vehicleZtagIsCreatedListedRenamedAndDeleted() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            AppSession app = AppSession.signedUp("ztags@example.com");
            app.deliver(new Intent(app.top(), ZtagsActivity.class));
            assertTrue(app.until(() -> list(app).equals(""), 5));

            view(app, R.id.create_ztag).performClick();
            app.run(200);
            view(app, R.id.type_vehicle_text).performClick();
            app.run(200);
            ((EditText) view(app, R.id.add_ztag_name)).setText("Volvo");
            ((EditText) view(app, R.id.reg_num)).setText("ABC123");
            view(app, R.id.create).performClick();
            assertTrue(list(app), app.until(() -> list(app).equals("Volvo;"), 10));

            ((RecyclerView) view(app, R.id.ztags_list)).getChildAt(0).findViewById(R.id.ztag_item_layout).performClick();
            assertTrue(app.until(() -> shown(app) instanceof ZtagsDetailedView && view(app, R.id.edit_ztag).hasOnClickListeners(), 10));
            view(app, R.id.edit_ztag).performClick();
            app.run(200);
            assertTrue(shown(app) instanceof VehicleTypeZtagFragment);
            assertEquals("ABC123", ((EditText) view(app, R.id.reg_num)).getText().toString());
            ((EditText) view(app, R.id.add_ztag_name)).setText("Volvo XC");
            view(app, R.id.create).performClick();
            assertTrue(app.until(() -> shown(app) instanceof ZtagsDetailedView && view(app, R.id.delete_ztag).hasOnClickListeners()
                    && ((TextView) view(app, R.id.ztags_info)).getText().toString().startsWith("Volvo XC"), 10));

            view(app, R.id.delete_ztag).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(list(app), app.until(() -> list(app).equals(""), 10));
        } finally {
            darcy.stop();
        }
    }
}
