/*
 * Drives the voucher, pack-selection, coupon and payment screens under Robolectric against the
 * test backend that TestBackend.url() points to, with a fresh sign-in before every test. Shared
 * helpers reach the pack screen in two ways. operatorPacks taps a paid title on Home and stops
 * with the purchase request still unanswered. titlePacks opens the screen directly for one charge
 * code, and coupon carries a code through EnterCouponActivity and back. Replies from the backend
 * arrive asynchronously, so tests wait with waitFor on a visible outcome (a toast, an adapter, a
 * finishing screen) before asserting texts, visibilities and the intents started next.
 */
package com.lorrotec.d2h.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.activities.LorrotecMessageActivity;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.activities.MyVouchersActivity;
import com.lorrotec.d2h.activities.VoucherFAQActivity;
import com.lorrotec.d2h.main.MainTest;
import com.lorrotec.d2h.payment.EnterCouponActivity;
import com.lorrotec.d2h.payment.PackPurchaseWebViewActivity;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.payment.adapter.GroupPackGridAdapter;
import com.lorrotec.d2h.payment.adapter.PackGridAdapter;
import com.lorrotec.d2h.payment.fragment.SelectPaymentOption;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.lorrotec.d2h.TestSession.signIn;
import static com.lorrotec.d2h.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vouchers, operator packs, and packs for a title with coupon and payment page. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Replaced in setUp before every test with the Robolectric application; titlePacks uses it to
     * build its intent.
     */
    private Context context;

    /**
     * Calls TestBackend.url() once before any test in the class and discards the result, so
     * whatever that call prepares is in place before the first request.
     */
    @BeforeClass
    public static void backend() {
        TestBackend.url();
    }

    /**
     * Every test starts signed in; the voucher, pack and payment screens are exercised only as a
     * signed-in user.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        signIn(context);
    }

    /**
     * Reads the text of a TextView by id; it throws if the id is missing or names another kind of
     * view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the same activity for chaining; the apply request is answered asynchronously, so
     * callers wait for the resulting toast rather than asserting right away.
     */
    private MyVouchersActivity addVoucher(MyVouchersActivity a, String code) {
        ((EditText) a.findViewById(R.id.et_voucher_code)).setText(code);
        a.findViewById(R.id.bt_apply_voucher).performClick();
        return a;
    }

    /**
     * Tapping "add" opens the form, a saved code appears as the first row with its end date, and
     * the form closes again.
     */
    @Test
    public void addedVoucherIsListedAsSaved() throws Exception {
        final MyVouchersActivity a = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
        a.findViewById(R.id.tv_add_voucher).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_add_voucher).getVisibility());
        addVoucher(a, "welcome100");
        // The code is typed in lower case and the toast shows it upper-cased, so the saved code is
        // normalised before it is stored or shown.
        waitFor(() -> "Voucher WELCOME100 saved".equals(ShadowToast.getTextOfLatestToast()));
        // The list has no adapter until the reply has been handled; waiting first keeps
        // getAdapter() from returning null below.
        waitFor(() -> ((ListView) a.findViewById(R.id.lv_voucher)).getAdapter() != null);
        ListView list = a.findViewById(R.id.lv_voucher);
        // Builds row 0 straight from the adapter, so the check does not depend on the list having
        // laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("WELCOME100", ((TextView) row.findViewById(R.id.tv_voucher_code)).getText().toString());
        assertEquals("31 Dec 2030", ((TextView) row.findViewById(R.id.tv_valid_till)).getText().toString());
        // The form is hidden only after a successful save; the failure test below checks that it
        // stays visible.
        assertEquals(View.GONE, a.findViewById(R.id.lin_add_voucher).getVisibility());
    }

    /**
     * A blank code is refused on the device, while an unknown one is sent to the backend and the
     * reply's message is shown.
     */
    @Test
    public void emptyVoucherIsRefusedAndUnknownShowsServerText() throws Exception {
        MyVouchersActivity a = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
        a.setFragmentPosition(0);
        // Two spaces count as empty: the toast is asserted right after the click with no waitFor,
        // so the refusal happens without a network round trip.
        addVoucher(a, "  ");
        assertEquals("Please enter voucher code", ShadowToast.getTextOfLatestToast());
        // This toast arrives only after the backend answers, hence the wait.
        addVoucher(a, "NOSUCH1");
        waitFor(() -> "Invalid voucher code".equals(ShadowToast.getTextOfLatestToast()));
        // After a refused code the form stays open so the user can retry.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_add_voucher).getVisibility());
    }

    /** A paid title tapped on Home: the pack screen shows the operator packs above the title's packs. */
    private SelectPackActivity operatorPacks() throws Exception {
        // Home is opened through MainTest and a paid title is tapped; the SelectPackActivity under
        // test is then built from the very intent Home started, so its extras come from the real
        // tap.
        final MainActivity m = MainTest.open();
        MainTest.tap(MainTest.grid(m), "Desert Storm");
        // peek waits without consuming the started intent; the get on the next line then takes it.
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        final SelectPackActivity a = Robolectric.buildActivity(SelectPackActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        final ListView list = a.findViewById(R.id.packListView);
        final GridView titlePacks = a.findViewById(R.id.gv_packs);
        // Both the operator list and the title's pack grid are filled by separate replies, and
        // both must be present before the layout checks.
        waitFor(() -> list.getAdapter() != null && titlePacks.getAdapter() != null);
        // Checks that both the list and the fragment container are really shown with nonzero
        // height, not just present in the view tree.
        assertTrue(list.isShown() && list.getHeight() > 0 && titlePacks.isShown() && a.findViewById(R.id.pack_fragment_container).getHeight() > 0);
        // The backend returns three operator packs; row 0 is the one bought below.
        assertEquals(3, list.getAdapter().getCount());
        // A row click opens a confirmation dialog whose message is the pack's description.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("150 SD channels", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only up to the OK handler: the purchase reply must not be delivered yet.
        for (int i = 0; i < 100 && !a.mProgressDialog.isShowing(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Callers rely on this state: the progress dialog is up and the purchase reply is still
        // pending, so each test decides what the reply is (wait for the real one, or inject an
        // error).
        assertTrue(a.mProgressDialog.isShowing());
        return a;
    }

    /**
     * The FAQ link opens VoucherFAQActivity, whose web view loads a page served by the test
     * backend.
     */
    @Test
    public void voucherFaqLoadsTheBackendsPage() throws Exception {
        MyVouchersActivity v = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
        v.findViewById(R.id.tv_voucher_faq).performClick();
        // The FAQ screen is built from the intent the voucher screen started, so it receives
        // whatever extras the link passed.
        VoucherFAQActivity f = Robolectric.buildActivity(VoucherFAQActivity.class, shadowOf(v).getNextStartedActivity()).setup().get();
        WebView web = f.findViewById(R.id.PackWeb);
        // a plain page over http: it runs no script that the network could have put in
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // The shadow records the URL the activity asked the web view to load; no page is rendered
        // in the test.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(TestBackend.url() + "voucher/faq.html", url);
        // Fetches that same URL from the test JVM to prove the backend really serves the page;
        // try-with-resources closes the stream.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Voucher FAQ"));
        }
    }

    /**
     * Lets the real purchase reply through: the screen finishes and hands off to the message
     * screen with the backend's refusal text.
     */
    @Test
    public void operatorPackPurchaseIsAnsweredUnpaid() throws Exception {
        final SelectPackActivity a = operatorPacks();
        // isFinishing turns true only once the reply has been handled and the next screen started.
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LorrotecMessageActivity.class.getName(), next.getComponent().getClassName());
        // The message screen is told which screen sent it through the FROM extra.
        assertEquals("SelectPackActivity", next.getStringExtra("FROM"));
        LorrotecMessageActivity m = Robolectric.buildActivity(LorrotecMessageActivity.class, next).setup().get();
        assertEquals("Pack purchase", text(m, R.id.tv_personalize));
        assertEquals("Payment not completed: billing is not available", text(m, R.id.tv_message));
        // Because payment did not complete, the pack-active flag is never written and reads back
        // as null.
        assertNull(AppSharedPrefrence.getString(m, AppSharedPrefrence.PREF_KEY.IS_PACK_ACTIVE));
    }

    /**
     * Injects a failure while the request from operatorPacks is still pending, instead of a real
     * reply.
     */
    @Test
    public void failedPurchaseRequestDismissesTheProgressDialog() throws Exception {
        SelectPackActivity a = operatorPacks();
        // What ApiCall delivers when the purchase request fails.
        a.onError("Server error 500", 2);
        // The error path must hide the dialog; otherwise the screen would stay blocked behind it.
        assertFalse(a.mProgressDialog.isShowing());
    }

    /**
     * Opens the pack screen directly with an empty "packs" extra and charge code MOV103; the label
     * shows the title the backend resolves from that code.
     */
    private SelectPackActivity titlePacks() throws Exception {
        final SelectPackActivity a = Robolectric.buildActivity(SelectPackActivity.class, new Intent(context, SelectPackActivity.class)
                .putExtra("FROM", "MainActivity").putExtra("packs", "").putExtra("charge_code", "MOV103")).setup().get();
        final GridView flat = a.findViewById(R.id.gv_packs);
        // The grid's adapter is set only after the backend reply, so the label check waits on it.
        waitFor(() -> flat.getAdapter() != null);
        assertEquals("Packs to watch Desert Storm", text(a, R.id.tv_access_label));
        return a;
    }

    /**
     * Carries the coupon round trip by hand, because Robolectric does not run the started
     * activity. Tapping the coupon field starts EnterCouponActivity for a result. The test builds
     * that screen from the captured intent, types and applies the code, and feeds its result
     * intent back to the pack screen as RESULT_OK.
     */
    private void coupon(SelectPackActivity a, String code) {
        a.findViewById(R.id.et_coupon).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        EnterCouponActivity c = Robolectric.buildActivity(EnterCouponActivity.class, asked).setup().get();
        ((EditText) c.findViewById(R.id.et_coupon)).setText(code);
        c.findViewById(R.id.tv_apply).performClick();
        // RESULT_OK is delivered even for an unknown code; the pack screen learns the coupon is
        // invalid only from its own later check, which callers wait for.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(c).getResultIntent());
    }

    /**
     * Walks the whole flat-pack path: pack, payment option, a failed and a good coupon, then the
     * payment page with the discounted amount.
     */
    @Test
    public void titlePackCouponAndPayOpenThePaymentPage() throws Exception {
        final SelectPackActivity a = titlePacks();
        GridView flat = a.findViewById(R.id.gv_packs);
        LinearLayout groups = a.findViewById(R.id.lin_grid);
        // One pack sits in the flat grid; lin_grid holds the grouped packs as a header TextView
        // followed by that group's GridView.
        assertEquals(1, flat.getAdapter().getCount());
        assertEquals("Premium", ((TextView) groups.getChildAt(0)).getText().toString());
        assertEquals(1, ((GridView) groups.getChildAt(1)).getAdapter().getCount());
        // Tapping a pack loads the payment-option fragment asynchronously, so the option list is
        // awaited before use.
        flat.getAdapter().getView(0, null, flat).performClick();
        waitFor(() -> a.findViewById(R.id.lv_payment_option) != null);
        assertEquals("PM101", a.packModel.PM_CHARGECODE);
        ListView options = a.findViewById(R.id.lv_payment_option);
        // Option 0 shows the coupon row; the grouped-pack test shows that option 1 hides it.
        assertEquals(2, options.getAdapter().getCount());
        options.getAdapter().getView(0, null, options).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_coupon_code).getVisibility());

        // An unknown coupon shows the backend's message in the inline failure text, not as a
        // toast.
        coupon(a, "nope");
        waitFor(() -> "Invalid coupon".equals(text(a, R.id.tv_coupon_failed)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_coupon_failed).getVisibility());
        coupon(a, "save20");
        // 20% of 99 is 19 (whole rupees), so 80 is left to pay.
        waitFor(() -> "Pay 80".equals(text(a, R.id.btn_continue)));
        // Discount and total carry the rupee sign, while the button text shows the bare amount.
        assertEquals("₹ 19", text(a, R.id.tv_discount));
        assertEquals("₹ 80", text(a, R.id.tv_total));

        // Continue finishes this screen and starts the payment web view.
        a.findViewById(R.id.btn_continue).performClick();
        waitFor(a::isFinishing);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(PackPurchaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page carries pack code PM101C rather than the PM101 chosen above, together with the
        // discounted amount 80.
        String url = TestBackend.url() + "pay/page?pack_code=PM101C&amount=80";
        assertEquals(url, page.getStringExtra("url"));
        PackPurchaseWebViewActivity w = Robolectric.buildActivity(PackPurchaseWebViewActivity.class, page).setup().get();
        // The web view loads exactly the URL passed in the extra.
        assertEquals(url, shadowOf((WebView) w.findViewById(R.id.PackWeb)).getLastLoadedUrl());
        // Opening the payment page does not mark a pack active; the flag stays unset.
        assertNull(AppSharedPrefrence.getString(w, AppSharedPrefrence.PREF_KEY.IS_PACK_ACTIVE));
    }

    /**
     * Only one pack can be marked across the flat grid and the grouped grids, and each option sets
     * its own code and price.
     */
    @Test
    public void tappingAGroupedPackClearsTheOtherMarkAndOpensItsOptions() throws Exception {
        final SelectPackActivity a = titlePacks();
        GridView flat = a.findViewById(R.id.gv_packs);
        // Child 1 of lin_grid is the first group's grid, the one after its header.
        GridView premium = (GridView) ((LinearLayout) a.findViewById(R.id.lin_grid)).getChildAt(1);
        flat.getAdapter().getView(0, null, flat).performClick();
        premium.getAdapter().getView(0, null, premium).performClick();
        // Each adapter keeps its own mark, with -1 for none; tapping a grouped pack clears the
        // flat grid's mark and sets the group's mark to index 0.
        assertEquals(-1, ((PackGridAdapter) flat.getAdapter()).mSelected);
        assertEquals(0, ((GroupPackGridAdapter) premium.getAdapter()).mGroupSelected);
        waitFor(() -> a.findViewById(R.id.lv_payment_option) != null);
        // Kept to read the pack id the option click below stores.
        SelectPaymentOption option = (SelectPaymentOption) a.getSupportFragmentManager().findFragmentById(R.id.pack_fragment_container);
        ListView options = a.findViewById(R.id.lv_payment_option);
        // Option 1 chooses the PM102W variant at 149 and hides the coupon row.
        options.getAdapter().getView(1, null, options).performClick();
        assertEquals("PM102W", option.packId);
        assertEquals("Pay 149", text(a, R.id.btn_continue));
        assertEquals(View.GONE, a.findViewById(R.id.ll_coupon_code).getVisibility());
    }
}
