package com.syvotia.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.syvotia.android.client.foregroundprovider.Uploader;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.feed.ImageHolder;
import com.syvotia.android.client.ui.feed.SmsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import darcy.DarcyStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryFilterViewTest {

    /** Opens the category filter, taps the category's button and closes the filter again. */
    static void tapCategory(ZynappStyle.Category category) {
        CategoryFilterView filter = PQFActivity.mCategoryFilterView;
        filter.mMainButton.performClick();
        for (CategoryFilterView.CategoryButton b : filter.mCategoryButtons) if (b.mCategory == category) b.performClick();
        filter.mMainButton.performClick();
    }

    /**
     * Picking "Images" in the category filter pushes an inCategories filter (FilterHandler) and drills down to a
     * feed the stub answers with the image only; back restores the unfiltered feed. A free account's tap on a
     * premium-only category opens the premium screen and sets no filter.
     */
    @Test
    public void categoryFilterDrillsDownAndBackUp() throws Exception {
        DarcyStub darcy = DarcyStub.start();
        try {
            SignedIn user = new SignedIn("filter@example.com");
            PQFActivity app = user.launch();
            user.uploadSms(31, System.currentTimeMillis() - 3600_000L, "+46700000003", "Call me", true);
            File jpeg = File.createTempFile("photo", ".jpg");
            jpeg.deleteOnExit();
            Bitmap bmp = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Uploader.upload(app, Uri.fromFile(jpeg), null);
            assertTrue(SignedIn.idleUntil(20, () -> darcy.dents(user.token).size() == 2));
            app.switchViewController(PQFActivity.ViewControllerType.FEED, false);
            assertTrue(SignedIn.idleUntil(20, () -> rows().equals("ImageHolder SmsHolder ")));

            tapCategory(ZynappStyle.Category.event);
            Intent next = shadowOf((Application) app.getApplicationContext()).getNextStartedActivity();
            assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(PQFViewController.filterHandler.isEmpty());     // the premium-only button stayed unselected

            tapCategory(ZynappStyle.Category.media);
            assertEquals("{\"operation\":\"and\",\"conjuncts\":[{\"operation\":\"inCategories\",\"categories\":[\"media\"]}]}",
                    PQFViewController.filterHandler.queryFilter().toString());
            assertTrue(rows(), SignedIn.idleUntil(20, () -> rows().equals("ImageHolder ")));

            app.onBackPressed();
            assertTrue(SignedIn.idleUntil(20, () -> rows().equals("ImageHolder SmsHolder ")));
            assertTrue(PQFViewController.filterHandler.isEmpty());
        } finally {
            darcy.stop();
        }
    }

    /** The feed's dent rows on screen, by holder class. */
    static String rows() {
        if (!(PQFActivity.getCurrentViewController() instanceof FeedViewController)) return "";
        androidx.recyclerview.widget.RecyclerView list = ((FeedViewController) PQFActivity.getCurrentViewController()).mRecyclerView;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof ImageHolder || h instanceof SmsHolder) b.append(h.getClass().getSimpleName()).append(' ');
        }
        return b.toString();
    }
}
