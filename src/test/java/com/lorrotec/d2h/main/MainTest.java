/*
 * Robolectric tests that sign in through TestSession, open MainActivity against the test backend
 * and check what the user sees. The checks cover the Home grid and its paging, the player and
 * resume header, the paid-pack screen, the age and PIN dialogs for the adult title, the
 * recommendation menu, pull to refresh and search. Shared helpers find a list cell by its title,
 * tap it the way a real click would, and wait for the player, a dialog or a preference value. The
 * waiting goes through waitFor, so callbacks from the backend are reached before each assertion.
 */
package com.lorrotec.d2h.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.TestSession;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.datepickers.AgeConfirmationDialog;
import com.lorrotec.d2h.datepickers.SimpleMonthView;
import com.lorrotec.d2h.fragments.HomeFragment;
import com.lorrotec.d2h.models.HomeModel;
import com.lorrotec.d2h.models.MoviesModel;
import com.lorrotec.d2h.models.VodModel;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static com.lorrotec.d2h.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorrotec.d2h.utils.AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @BeforeClass
    public static void backend() {
        // Called only for its side effect before any test runs; tests later build expected URLs
        // from the same call.
        TestBackend.url();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static boolean playerShown(MainActivity m) {
        // isShown is true only if the view and all its ancestors are visible, so a hidden parent
        // also counts as closed.
        return m.findViewById(R.id.player_area).isShown();
    }

    private static MainActivity signInAndOpen() throws Exception {
        TestSession.signIn(app());
        return open();
    }

    /** Opens the app on Home and waits for the grid from the backend. */
    public static MainActivity open() throws Exception {
        // setup() takes the activity through create, start, resume and visible. Counting the
        // original adapter leaves out the header and footer views the grid adds.
        final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> grid(m).getOriginalAdapter().getCount() > 0);
        return m;
    }

    private static String homeCodes(MainActivity m) {
        ListAdapter cells = grid(m).getOriginalAdapter();
        // Each code is followed by one space, so two items give "A B ", and the assertions below
        // include the trailing space.
        String codes = "";
        for (int i = 0; i < cells.getCount(); i++) {
            // Fails with a ClassCastException if the grid's adapter holds anything other than
            // HomeModel items.
            codes += ((HomeModel) cells.getItem(i)).code + " ";
        }
        return codes;
    }

    public static GridViewWithHeaderAndFooter grid(MainActivity m) {
        return (GridViewWithHeaderAndFooter) m.findViewById(R.id.listView);
    }

    private static String text(MainActivity m, int id) {
        // Looks the id up anywhere in the activity; the overload below searches only inside one
        // row, so ids repeated in every cell resolve to the right one.
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The cell of the list showing `title`, scrolled into view. */
    private static View cell(final AbsListView list, String title) throws Exception {
        // The first position whose item is a VodModel with this exact name wins. Header positions
        // and other item types are skipped by the instanceof check.
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof VodModel && title.equals(((VodModel) item).name)) {
                final int pos = p;
                // Child views exist only for visible positions, so the list is scrolled and the
                // wait holds until pos is on screen. Only then is pos mapped to a child index,
                // e.g. first visible 8 and pos 10 give child 2.
                list.setSelection(pos);
                waitFor(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition());
                View cell = list.getChildAt(pos - list.getFirstVisiblePosition());
                // Guards against a recycled row that still shows a different title.
                assertEquals(title, text(cell, R.id.title));
                return cell;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    public static void tap(AbsListView list, String title) throws Exception {
        View cell = cell(list, title);
        int pos = list.getPositionForView(cell);
        // Passes the adapter position and item id, so the list's OnItemClickListener runs as for a
        // real tap.
        list.performItemClick(cell, pos, list.getItemIdAtPosition(pos));
    }

    private static void waitPlaying(final MainActivity m, final String title) throws Exception {
        // Both conditions are needed, because a player still showing the previous title would
        // otherwise pass.
        waitFor(() -> playerShown(m) && title.equals(text(m, R.id.tv_player_title)));
    }

    private static Dialog waitDialog(final int viewId) throws Exception {
        // Requiring the view id inside the latest dialog keeps an earlier dialog that is still
        // showing from satisfying the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
        // The Done button is clicked only after the text is set, so the dialog reads the typed
        // value.
        d.findViewById(R.id.tv_done).performClick();
    }

    private static View resumeHeader(final MainActivity m) throws Exception {
        // The resume header sits above the first row, so the grid is scrolled to the top before
        // waiting for it to be inflated and shown.
        grid(m).setSelection(0);
        waitFor(() -> m.findViewById(R.id.fl_resume) != null && m.findViewById(R.id.fl_resume).isShown());
        return m.findViewById(R.id.fl_resume);
    }

    @Test
    public void homeGridPlaysTheTappedFreeTitleAndOffersToResumeIt() throws Exception {
        MainActivity m = signInAndOpen();
        // the backend's 11 home items in its order come in pages of 10: the first page, then the rest
        // once the user has scrolled to the last cell and the scroll has come to rest
        assertEquals("LIV001 MOV101 MOV102 MOV103 MOV104 MOV105 SPT301 SPT302 ORG501 QCK601 ", homeCodes(m));
        final GridViewWithHeaderAndFooter grid = grid(m);
        grid.setSelection(grid.getCount() - 1);
        waitFor(() -> grid.getLastVisiblePosition() == grid.getCount() - 1);
        // Reads the grid's scroll listener from AbsListView's private field so its idle callback
        // can be invoked directly after the scroll.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(grid)).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 11 = the first page of 10 plus the one remaining backend item.
        waitFor(() -> grid.getOriginalAdapter().getCount() == 11);
        assertTrue(homeCodes(m).endsWith("QCK601 EPS111 "));

        tap(grid(m), "Mountain Echo");
        waitPlaying(m, "Mountain Echo");
        VideoView video = (VideoView) m.findViewById(R.id.video_view);
        // The player is given the backend address followed by video/<code>.mp4.
        assertEquals(TestBackend.url() + "video/MOV101.mp4", shadowOf(video).getVideoURIString());
        // 65000 ms is 65 s, which the header shows as hours:minutes:seconds without padding, i.e.
        // "0:1:5".
        video.seekTo(65000);
        m.findViewById(R.id.iv_player_close).performClick();
        assertFalse(playerShown(m));
        View header = resumeHeader(m);
        assertEquals("Mountain Echo", text(header, R.id.tv_title));
        assertEquals("0:1:5", text(header, R.id.tv_start_time));

        // opened again, Home still offers it and Resume starts where it stopped
        MainActivity again = open();
        resumeHeader(again).findViewById(R.id.button).performClick();
        waitPlaying(again, "Mountain Echo");
        assertEquals(65000, ((VideoView) again.findViewById(R.id.video_view)).getCurrentPosition());
    }

    @Test
    public void paidTitleOpensThePackScreen() throws Exception {
        final MainActivity m = signInAndOpen();
        tap(grid(m), "Desert Storm");
        // peek leaves the intent queued; the following get consumes it.
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent intent = shadowOf(m).getNextStartedActivity();
        assertEquals(SelectPackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("MainActivity", intent.getStringExtra("FROM"));
        // The title's packs arrive comma-joined, and charge_code carries the title's own code.
        assertEquals("PM101,PM102", intent.getStringExtra("packs"));
        assertEquals("MOV103", intent.getStringExtra("charge_code"));
        assertFalse(playerShown(m));
    }

    /** Taps the adult title as a user without a date of birth. */
    private static View openAgePicker(MainActivity m) throws Exception {
        tap(grid(m), "Midnight Files");
        // A one-element array lets the lambda store the fragment it found, since captured locals
        // must be effectively final.
        final DialogFragment[] picker = new DialogFragment[1];
        waitFor(() -> (picker[0] = (DialogFragment) m.getFragmentManager().findFragmentByTag("Datepickerdialog")) != null
                && picker[0].getView() != null && picker[0].getView().isShown());
        return picker[0].getView();
    }

    private static void pickYearsAgo(final View picker, int years) throws Exception {
        final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - years);
        ((Spinner) picker.findViewById(R.id.age_year)).setSelection(years);
        waitFor(() -> text(picker, R.id.age_selected_date).contains(year));
        picker.findViewById(R.id.age_ok).performClick();
    }

    /** The colour the month view draws the day `offset` days from today in. */
    private static int colourOf(SimpleMonthView days, int offset) {
        // Records the paint colour of the last drawText call made while drawing the day; the
        // result stays 0 if no text is drawn.
        final int[] colour = new int[1];
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DAY_OF_MONTH, offset);
        days.drawMonthDay(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                colour[0] = paint.getColor();
            }
        }, d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0, 0, 0);
        return colour[0];
    }

    @Test
    public void adultTitleAsksTheDateOfBirthThenANewPinThenPlays() throws Exception {
        MainActivity m = signInAndOpen();
        View picker = openAgePicker(m);
        String today = text(picker, R.id.age_selected_date), month = text(picker, R.id.age_month);

        // the max date is today: tomorrow is drawn greyed unlike yesterday, and the next month is not reached
        SimpleMonthView days = (SimpleMonthView) ((ViewGroup) picker.findViewById(R.id.age_animator)).getChildAt(0);
        // Tomorrow and yesterday get different colours only if days after today are drawn
        // differently.
        assertNotEquals(colourOf(days, 1), colourOf(days, -1));
        picker.findViewById(R.id.age_next_month).performClick();
        // Next month is blocked past the max date, so the selected date is unchanged; going back a
        // month does change the month label.
        assertEquals(today, text(picker, R.id.age_selected_date));
        picker.findViewById(R.id.age_prev_month).performClick();
        assertNotEquals(month, text(picker, R.id.age_month));

        pickYearsAgo(picker, 20);
        Dialog create = waitDialog(R.id.et_new_pin);
        ((EditText) create.findViewById(R.id.et_new_pin)).setText("1234");
        // The first field is filled directly and the confirm field through type(), which then
        // presses Done.
        type(create, R.id.et_new_pin_confirm, "1234");
        waitPlaying(m, "Midnight Files");
        // The PIN is kept inside the profile JSON held in shared preferences.
        assertTrue(AppSharedPrefrence.getString(app(), USER_PROFILE_INFO).contains("\"pin\":\"1234\""));
    }

    @Test
    public void underEighteenDateOfBirthRefusesTheAdultTitle() throws Exception {
        MainActivity m = signInAndOpen();
        pickYearsAgo(openAgePicker(m), 10);
        refused();
        // Only the year prefix is matched, e.g. a current year of Y stores a dob starting with
        // Y-10.
        waitFor(() -> AppSharedPrefrence.getString(app(), USER_PROFILE_INFO).contains("\"dob\":\"" + (Calendar.getInstance().get(Calendar.YEAR) - 10)));
        assertFalse(playerShown(m));
    }

    private static void refused() throws Exception {
        waitDialog(R.id.tv_age_failed_ok).findViewById(R.id.tv_age_failed_ok).performClick();
    }

    /** Picks in the open date picker the birthday of someone who turns 18 tomorrow: refused, and no PIN is asked. */
    private static void pickEighteenTomorrow(MainActivity m) throws Exception {
        Calendar born = Calendar.getInstance();
        // Today plus one day minus 18 years: the user turns 18 tomorrow and is still 17.
        born.add(Calendar.DAY_OF_MONTH, 1);
        born.add(Calendar.YEAR, -18);
        AgeConfirmationDialog picker = (AgeConfirmationDialog) m.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Calls the picker's day callback directly rather than through the spinner, so any exact
        // day can be chosen.
        picker.onDayOfMonthSelected(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(R.id.age_ok).performClick();
        refused();
        // Calendar months count from 0, hence +1. The stored form is "year month day" with single
        // spaces and no padding.
        final String dob = "\"dob\":\"" + born.get(Calendar.YEAR) + " " + (born.get(Calendar.MONTH) + 1) + " " + born.get(Calendar.DAY_OF_MONTH);
        waitFor(() -> AppSharedPrefrence.getString(app(), USER_PROFILE_INFO).contains(dob));
        // The latest dialog is the refusal, not a PIN dialog, so no new PIN was requested.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.et_new_pin) == null);
    }

    @Test
    public void aSeventeenYearOldIsRefusedTheAdultTitleOnHome() throws Exception {
        MainActivity m = signInAndOpen();
        openAgePicker(m);
        pickEighteenTomorrow(m);
        // The second tap uses the stored dob, so the refusal comes straight away without the
        // picker.
        tap(grid(m), "Midnight Files");
        refused();
        assertFalse(playerShown(m));
    }

    @Test
    public void aSeventeenYearOldIsRefusedTheAdultTitleInRecommendations() throws Exception {
        MainActivity m = signInAndOpen();
        tap(grid(m), "Mountain Echo");
        waitPlaying(m, "Mountain Echo");
        final ListView list = (ListView) m.findViewById(R.id.list_recommend);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        tap(list, "Midnight Files");
        waitFor(() -> m.getFragmentManager().findFragmentByTag("Datepickerdialog") != null);
        pickEighteenTomorrow(m);
        tap(list, "Midnight Files");
        refused();
        // The refused title does not replace the one already playing.
        assertEquals("Mountain Echo", text(m, R.id.tv_player_title));
    }

    private static int timerThreads() {
        int n = 0;
        // java.util.Timer names its threads "Timer-" plus a number. All live threads in the
        // process with that prefix are counted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().startsWith("Timer-") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void pullToRefreshKeepsOneNewsTickerTimer() throws Exception {
        MainActivity m = signInAndOpen();
        // Baseline taken after Home has loaded, so it already includes the news ticker's timer.
        final int timers = timerThreads();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) m.findViewById(R.id.swipe_refresh_layout);
        ((HomeFragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // After the refresh the count must return to the baseline, so no extra Timer thread is
        // left running.
        waitFor(() -> timerThreads() == timers);
    }

    /** Opens the app as a new user whose profile the backend has updated with these fields. */
    private static MainActivity openAsAdult(String profile) throws Exception {
        TestSession.signIn(app());
        // The OTP session id saved by signIn authorises the updateprofile call.
        String session = AppSharedPrefrence.getString(app(), AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID);
        // The backend's reply replaces the stored profile before the activity opens, so the
        // activity reads the updated fields. In "1990+1+1" each plus is a form-encoded space,
        // matching the "year month day" dob form.
        AppSharedPrefrence.putString(app(), USER_PROFILE_INFO, TestSession.post("updateprofile", session, profile));
        return open();
    }

    @Test
    public void wrongPinDoesNotPlayTheAdultTitle() throws Exception {
        MainActivity m = openAsAdult("dob=1990+1+1&pin=4321");
        tap(grid(m), "Midnight Files");
        Dialog confirm = waitDialog(R.id.et_confirm_pin);
        type(confirm, R.id.et_confirm_pin, "1111");
        // A wrong PIN only shows this toast and keeps the dialog open, so a second attempt can be
        // made in the same dialog.
        assertEquals("Enter PIN does not matched", ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isShowing());
        assertFalse(playerShown(m));
        type(confirm, R.id.et_confirm_pin, "4321");
        waitPlaying(m, "Midnight Files");
    }

    @Test
    public void newPinFromARecommendationPlaysTheAdultTitle() throws Exception {
        // A dob but no PIN is set, so the adult title asks for a new PIN instead of the date
        // picker.
        MainActivity m = openAsAdult("dob=1990+1+1");
        tap(grid(m), "Mountain Echo");
        waitPlaying(m, "Mountain Echo");
        final ListView list = (ListView) m.findViewById(R.id.list_recommend);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        tap(list, "Midnight Files");
        Dialog create = waitDialog(R.id.et_new_pin);
        ((EditText) create.findViewById(R.id.et_new_pin)).setText("1234");
        type(create, R.id.et_new_pin_confirm, "1234");
        waitPlaying(m, "Midnight Files");
    }

    @Test
    public void recommendationOptionsShareAddToPlaylistAndOfferSavingOffline() throws Exception {
        final MainActivity m = signInAndOpen();
        tap(grid(m), "River Song");
        waitPlaying(m, "River Song");
        final ListView list = (ListView) m.findViewById(R.id.list_recommend);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        // The Up Next label names the first recommendation.
        assertTrue(text(m, R.id.tv_up_next).contains(((MoviesModel) list.getItemAtPosition(0)).name));

        cell(list, "News 24").findViewById(R.id.iv_menu).performClick();
        assertTrue(m.findViewById(R.id.lin_option_dialog).isShown());
        // News 24 gets no Save Offline option, while Mountain Echo below does.
        assertEquals(View.GONE, m.findViewById(R.id.tv_save_offline).getVisibility());
        cell(list, "Mountain Echo").findViewById(R.id.iv_menu).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.tv_save_offline).getVisibility());
        assertEquals(m.getString(R.string.tv_save_offline), text(m, R.id.tv_save_offline));

        m.findViewById(R.id.tv_share).performClick();
        // The started activity is a chooser, and the actual send intent travels in its
        // EXTRA_INTENT extra.
        Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the name, then the backend's share/<code>/<slug> link.
        assertEquals("Mountain Echo " + TestBackend.url() + "share/MOV101/mountain-echo", send.getStringExtra(Intent.EXTRA_TEXT));

        cell(list, "Mountain Echo").findViewById(R.id.iv_menu).performClick();
        m.findViewById(R.id.tv_add_playlist).performClick();
        AlertDialog add = (AlertDialog) waitDialog(R.id.select_dialog_listview);
        ((EditText) ((ViewGroup) add.findViewById(R.id.custom)).getChildAt(0)).setText("Weekend");
        add.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        cell(list, "Mountain Echo").findViewById(R.id.iv_menu).performClick();
        m.findViewById(R.id.tv_add_playlist).performClick();
        // A new dialog instance must appear; its first entry is the playlist just created.
        waitFor(() -> ShadowDialog.getLatestDialog() != add && ShadowDialog.getLatestDialog() != null);
        assertEquals("Weekend", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
    }

    @Test
    public void searchIsSavedListedAndShowsItsResults() throws Exception {
        final MainActivity m = signInAndOpen();
        ((EditText) m.findViewById(R.id.et_search)).setText("kitchen");
        m.findViewById(R.id.iv_search).performClick();
        // Pressing search stores the term in the database before any results arrive.
        assertEquals("[kitchen]", new DataBaseHelper(m).getSearchData().toString());
        waitFor(() -> m.findViewById(R.id.list_recommend) != null && ((ListView) m.findViewById(R.id.list_recommend)).getCount() > 0);
        ListView list = (ListView) m.findViewById(R.id.list_recommend);
        for (int i = 0; i < list.getCount(); i++) {
            // Every listed result must start with "Kitchen Tales".
            assertTrue(((MoviesModel) list.getItemAtPosition(i)).name.startsWith("Kitchen Tales"));
        }
        // an empty search lists past terms; a long press removes one
        ((EditText) m.findViewById(R.id.et_search)).setText("");
        m.findViewById(R.id.iv_search).performClick();
        ListView past = ((AlertDialog) waitDialog(R.id.select_dialog_listview)).getListView();
        assertEquals("kitchen", past.getAdapter().getItem(0));
        // Calls the long-press listener directly with no view, for position 0 and id 0.
        past.getOnItemLongClickListener().onItemLongClick(past, null, 0, 0);
        assertTrue(new DataBaseHelper(m).getSearchData().isEmpty());
    }
}
