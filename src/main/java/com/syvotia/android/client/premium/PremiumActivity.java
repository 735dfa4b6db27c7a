/*
 * Shows the premium subscription screen: a congratulations view for users who already have
 * premium, or otherwise an advert with live pricing and a buy button. setup chooses the layout and
 * runs from onCreate and again from onNewIntent, so an instance that is reused rebuilds its view.
 * In the advert path, getPricing queries the billing client held by PQFActivity, applyPricing
 * stores the fields of the first offer, and the update methods then show the title, price and
 * purchase terms. The buy button starts billing only after mOffer has been set.
 */
package com.syvotia.android.client.premium;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.RichTextView;
import com.syvotia.android.client.ui.onboarding.TermsAndConditions;

import java.util.Collections;
import java.util.List;

public class PremiumActivity extends ZynappActivity {

    /**
     * Stays null until applyPricing succeeds; the buy button does nothing while it is null.
     */
    private BillingFlowParams.ProductDetailsParams mOffer;
    private TermsAndConditions mTandcView;
    private TermsAndConditions mPrivacyView;

    public static void startActivity(Context context){
        Intent intent = new Intent(context, PremiumActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of this screen in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Running setup again inflates a fresh layout, so once getPremium reports true the
        // congratulations view replaces the advert.
        setup();
    }

    void setup() {
        if (PQFActivity.getPremium()){
            Mixpanel.trackView(this, "purchase complete", null);
            setContentView(R.layout.premium_congratulations);
            findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            Mixpanel.trackView(this, "preview purchase", null);
            setContentView(R.layout.premium_advert);

            // The spinner stays until the product query callback hides it, or until the no-client
            // branch below hides it at once.
            findViewById(R.id.price_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingClient client = PQFActivity.getInstance().mBillingClient;
                    // Taps with no billing client, or before pricing has arrived, are ignored.
                    if (client != null && mOffer != null) {
                        client.launchBillingFlow(PremiumActivity.this, BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(mOffer)).build());
                    }
                }
            });

            mTandcView = (TermsAndConditions)findViewById(R.id.tandcwebview);
            mPrivacyView =  (TermsAndConditions)findViewById(R.id.privacywebview);

            findViewById(R.id.terms_of_use_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("GOPREMIUM", "terms_of_use_button - onClick!");
                    mTandcView.setVisibility(View.VISIBLE);
                }
            });
            findViewById(R.id.policy_privacy_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("GOPREMIUM", "policy_privacy_button - onClick!");
                    mPrivacyView.setVisibility(View.VISIBLE);
                }
            });

            BillingClient client = PQFActivity.getInstance().mBillingClient;
            if (client != null) {
                // Product type and product id are joined by the first colon; getPricing splits
                // them into "subs" and the id.
                final String sku = "subs:com.syvotia.android.client.production.premium.subscription";
                getPricing(sku);
            } else {
                // Without a billing client no query is made: the spinner and buy button are hidden
                // and a billing-unavailable message takes their place.
                findViewById(R.id.price_loading).setVisibility(View.GONE);
                findViewById(R.id.button).setVisibility(View.GONE);
                RichTextView uiPrice = (RichTextView) findViewById(R.id.price_text);
                uiPrice.setText(getString(R.string.billing_unavailable));
                uiPrice.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Filled by applyPricing from the last pricing phase; they stay null when the query fails, and
     * the update methods check for that.
     */
    String mTitle;
    String mPrice;
    String mPeriod;
    String mCurrencyCode;

    /**
     * These are set only when the offer has exactly two pricing phases, the first being the
     * introductory one.
     */
    boolean mIntroductionApplicable = false;
    String mPriceIntroduction;
    String mPeriodIntroduction;
    String mCyclesIntroduction;

    // Price micros divide by this number to get the currency amount
    private final int PRICE_MICROS_DIVIDEND = 1000000;
    long priceMicros;
    /**
     * Boxed so that null can mean no introductory phase; updateTermsOfPurchase checks for null.
     */
    Long priceIntroductionMicros;

    public void getPricing(String sku) {
        // A limit of 2 keeps any later colons inside the product id; a sku with no colon makes
        // splitSku[1] throw.
        String[] splitSku = sku.split(":",2);

        // Get the price asynchronously, refresh UI on receiving the SKU Details
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductType(splitSku[0]).setProductId(splitSku[1]).build();

        final View uiButton = findViewById(R.id.button);
        // Disabled during the query and enabled again only if an offer was found.
        uiButton.setEnabled(false);
        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        // setup calls this only after checking that the billing client is not null.
        PQFActivity.getInstance().mBillingClient.queryProductDetailsAsync(
                productDetailsParams,
                (billingResult, productDetailsResult) -> runOnUiThread(() -> {
                    // If the screen has closed by the time the result returns, the result is
                    // dropped.
                    if (isFinishing() || isDestroyed()) return;

                    // On an error or an empty list the pricing fields stay unset, and the update
                    // calls below still run and show their fallback or log an error.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && !productDetailsResult.getProductDetailsList().isEmpty())
                        applyPricing(productDetailsResult.getProductDetailsList().get(0));
                    // With the offer still null the buy button stays disabled.
                    uiButton.setEnabled(mOffer != null);
                    findViewById(R.id.price_loading).setVisibility(View.GONE);
                    updateTitle();
                    updatePricing();
                    updateTermsOfPurchase();
                })
        );
    }

    private void applyPricing(ProductDetails product) {
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        // A product with no subscription offers leaves mOffer null, so it cannot be bought from
        // this screen.
        if (offers == null || offers.isEmpty()) {
            return;
        }
        ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        if (phases.isEmpty()) {
            return;
        }
        // The last phase is taken as the recurring price: for phases [intro, regular], index
        // size-1 = 1 picks regular; with one phase it is both.
        ProductDetails.PricingPhase regular = phases.get(phases.size() - 1);
        mTitle = product.getDescription();
        mPrice = regular.getFormattedPrice();
        mPeriod = regular.getBillingPeriod();
        mCurrencyCode = regular.getPriceCurrencyCode();
        priceMicros = regular.getPriceAmountMicros();

        // With three or more phases no introductory values are set.
        if(phases.size() == 2) {
            ProductDetails.PricingPhase intro = phases.get(0);
            mIntroductionApplicable = true;
            mPriceIntroduction = intro.getFormattedPrice();
            mPeriodIntroduction = intro.getBillingPeriod();
            mCyclesIntroduction = Integer.toString(intro.getBillingCycleCount());
            priceIntroductionMicros = intro.getPriceAmountMicros();
        }

        // The token of offer 0 goes with the product details so that launchBillingFlow buys that
        // specific offer.
        mOffer = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offer.getOfferToken()).build();
    }

    public void updateTitle() {
        RichTextView title = (RichTextView)findViewById(R.id.appname_text);
        if(mTitle != null) {
            title.setText(mTitle);
        } else {
            Log.e("GOPREMIUM", "Unable to retrieve title!");
        }
    }

    public void updatePricing() {
        // A fixed fallback text is shown when no price was retrieved.
        String price = "Unable to retrieve pricing.";

        if(mPrice != null && mPeriod != null) {
            String readablePeriod = getReadablePeriod(mPeriod);
            String p = mPrice;
            String strFmt = getString(R.string.premium_advert_price);
            // With an introductory offer the intro format and intro price are used, but the period
            // passed is still the regular mPeriod.
            if (mIntroductionApplicable) {
                strFmt = getString(R.string.premium_advert_price_intro);
                p = mPriceIntroduction;
            }
            // For example, price "4.99 EUR" and period "P1M" fill the format with "4.99 EUR" and
            // "month".
            price = String.format(strFmt, p, readablePeriod);
        } else {
            Log.e("GOPREMIUM", "Unable to retrieve pricing!");
        }
        RichTextView priceText = (RichTextView) findViewById(R.id.price_text);
        priceText.setText(price);
        priceText.setVisibility(View.VISIBLE);
    }

    private void updateTermsOfPurchase(){
        // Runs only when an introductory phase exists, since priceIntroductionMicros is null
        // otherwise; mPeriodIntroduction is set in the same branch.
        if(mCurrencyCode != null && priceIntroductionMicros != null && mPeriod != null && mCyclesIntroduction != null) {
            String walletCurrency = mCurrencyCode;
            // For example, 9990000 regular micros and currency "EUR" give "9 EUR".
            String price1 = String.format("%s %s", "" + (priceMicros / PRICE_MICROS_DIVIDEND), walletCurrency);
            String price2 = String.format("%s %s", "" + (priceIntroductionMicros / PRICE_MICROS_DIVIDEND), walletCurrency);
            String period1 = getReadablePeriod(mPeriod);
            String period2 = getReadablePeriod(mPeriodIntroduction);
            // The format arguments are, in order, the regular period, intro period, regular price,
            // intro price and intro cycle count.
            String termsOfPurchase = getString(R.string.premium_advert_terms_of_purchase_format, period1, period2, price1, price2, mCyclesIntroduction);
            RichTextView termsOfPurchaseText = (RichTextView) findViewById(R.id.terms_of_purchase);
            termsOfPurchaseText.setText(termsOfPurchase);
        } else {
            Log.e("GOPREMIUM", "Unable to updateTermsOfPurchase!");
        }
    }

    /**
     * Maps billing period codes to words, so "P3M" gives "quarter"; any other code, such as "P2W",
     * is returned unchanged.
     */
    private String getReadablePeriod(String googleProductType) {
        switch (googleProductType) {
            case "P1S":
                return "second";

            case "P1D":
                return "day";

            case "P1M":
                return "month";

            case "P3M":
                return "quarter";

            case "P6M":
                return "half-year";

            case "P1Y":
                return "year";

            default:
                return googleProductType;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setup();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open terms view, then the privacy view, and closes the screen only
        // when neither is shown.
        if(mTandcView != null && mTandcView.getVisibility() == View.VISIBLE) {
            mTandcView.setVisibility(View.GONE);
        } else if(mPrivacyView != null && mPrivacyView.getVisibility() == View.VISIBLE) {
            mPrivacyView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
