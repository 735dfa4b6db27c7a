package com.syvotia.android.client.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.dent.api19.CalendarDent;
import com.syvotia.android.client.dent.api19.CallLogDent;
import com.syvotia.android.client.foregroundprovider.Uploader;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DentContentActivityTest {

    /**
     * Tapping an uploaded image, shown whole in its feed row, opens DentContentActivity, which fetches and shows the full image; an SMS shows
     * its message there, a call its peer and duration, an event its title, as their feed rows read them.
     */
    @Test
    public void tappingAnImageOpensItsContent() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("content@example.com");
            PQFActivity app = user.launch();
            File jpeg = File.createTempFile("shared", ".jpg");   // another app's file, outside this app's storage
            jpeg.deleteOnExit();
            Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Uploader.upload(app, Uri.fromFile(jpeg), null);
            assertTrue("no dent", SignedIn.idleUntil(20, () -> !darcy.dents(user.token).isEmpty()));
            user.uploadSms(1, System.currentTimeMillis(), "+46701234567", "Fika at three?", true);
            user.upload(new CallLogDent(app, "com.syvotia.android.client.sync.api19.CallLogSyncer"), new String[] {"_id", CallLog.Calls.DATE,
                    CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION}, 2L, System.currentTimeMillis(), "+46709876543", 1L, 120L);
            user.upload(new CalendarDent(app, "com.syvotia.android.client.sync.api19.CalendarSyncer"), new String[] {"_id",
                    CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.TITLE}, 3L,
                    System.currentTimeMillis(), System.currentTimeMillis() + 3600_000L, "Harbour walk");

            app.switchViewController(PQFActivity.ViewControllerType.FEED, false);
            RecyclerView list = ((FeedViewController) PQFActivity.getCurrentViewController()).mRecyclerView;
            ImageHolder[] image = new ImageHolder[1];
            SignedIn.idleUntil(20, () -> {
                for (int i = 0; i < list.getChildCount(); i++)
                    if (list.getChildViewHolder(list.getChildAt(i)) instanceof ImageHolder) image[0] = (ImageHolder) list.getChildViewHolder(list.getChildAt(i));
                return image[0] != null;
            });
            assertNotNull("no image row", image[0]);
            assertTrue("picture cut off", SignedIn.whole(image[0].itemView, R.id.image_preview));
            image[0].mDentPreviewLayout.performClick();
            Intent next = shadowOf((Application) app.getApplicationContext()).getNextStartedActivity();
            assertEquals(DentContentActivity.class.getName(), next.getComponent().getClassName());

            DentContentActivity content = Robolectric.buildActivity(DentContentActivity.class, next).setup().get();
            ImageView[] shown = new ImageView[1];
            SignedIn.idleUntil(20, () -> {
                View v = ((ViewGroup) content.mRootView).getChildAt(1);
                if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) shown[0] = (ImageView) v;
                return shown[0] != null;
            });
            assertNotNull("image not shown", shown[0]);
            assertEquals(40, ((BitmapDrawable) shown[0].getDrawable()).getBitmap().getWidth());

            assertEquals("Fika at three?\n", opened(app, list, "application/x.sms"));
            assertEquals("+46709876543 00:02:00\n", opened(app, list, "application/x.call-log"));
            assertEquals("Harbour walk\n", opened(app, list, "application/calendar+json"));
        } finally {
            darcy.stop();
        }
    }

    /** Taps the feed row of this content type and returns the text that the DentContentActivity it starts shows. */
    static String opened(PQFActivity app, RecyclerView list, String contentType) throws InterruptedException {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            if (row instanceof DentHolder && ((DentHolder) row).mDentEntry != null && contentType.equals(((DentHolder) row).mDentEntry.getContentType()))
                ((DentHolder) row).mDentPreviewLayout.performClick();
        }
        DentContentActivity content = Robolectric.buildActivity(DentContentActivity.class, shadowOf((Application) app.getApplicationContext()).getNextStartedActivity()).setup().get();
        SignedIn.idleUntil(20, () -> content.mProgressBar.getVisibility() == View.GONE);
        return SignedIn.text(content.mRootView);
    }
}
