/*
 * Checks the subject's sales and earnings screens under Robolectric: each test writes maps into
 * the sales, purchases or earnings paths, reaches a screen through the subject's toolbar menu, and
 * compares the row texts after layout. Sales go from years to months to a month screen, where the
 * month's days and purchases show amounts worked out from totals, prices and subject counts. Lists
 * are ordered by an orderKey string, smallest first, and live lists are checked to update while
 * open and to stop once their screen is destroyed. Paged lists are checked to show ten rows, then
 * all after one idle, without repeats.
 */
package com.quanetix.gpinstructor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.general_activities.DoubtStudentsActivity;
import com.quanetix.gpinstructor.general_activities.EarningActivity;
import com.quanetix.gpinstructor.general_activities.MonthSalesActivity;
import com.quanetix.gpinstructor.general_activities.SalesMonthsActivity;
import com.quanetix.gpinstructor.general_activities.SalesYearsActivity;
import com.quanetix.gpinstructor.models.SubjectModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Sales by year and month, a month's days and purchases, monthly earnings. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest extends AppTestBase {

    /**
     * Ends with a slash so year, month and day key are appended directly.
     */
    private static final String SALES_COUNT = "Data/Purchases/Subject/SalesCount/class10/physics/";
    private static final String PURCHASES = "Data/Purchases/Subject/Purchases/class10/physics/";

    /** Years and months listed live by orderKey; the tapped row opens what it shows. */
    @Test
    public void salesYearsAndMonthsLeadToTheMonthScreen() {
        // orderKey, not the year, sets the order: "1" puts 2024 before 2023's "2".
        put("Data/Purchases/Sales/Years/2023", map("year", "2023", "orderKey", "2"));
        put("Data/Purchases/Sales/Years/2024", map("year", "2024", "orderKey", "1"));
        put("Data/Purchases/Sales/Months/2024/January", map("month", "January", "orderKey", "2"));
        put("Data/Purchases/Sales/Months/2024/March", map("month", "March", "orderKey", "1"));
        // December sits under 2023, so it must not appear among 2024's months.
        put("Data/Purchases/Sales/Months/2023/December", map("month", "December", "orderKey", "1"));

        SalesYearsActivity years = menu(openSubject(), R.id.subject_home_sales_and_earnings_btn_id, SalesYearsActivity.class);
        RecyclerView yearList = years.findViewById(R.id.sales_years_recycler_view_id);
        assertEquals(Arrays.asList("2024|", "2023|"), rows(yearList));

        // Written while the list is open; key "0" puts 2025 on top without reopening.
        put("Data/Purchases/Sales/Years/2025", map("year", "2025", "orderKey", "0"));
        assertEquals(Arrays.asList("2025|", "2024|", "2023|"), rows(yearList));

        // Row 1 is now 2024, since 2025 took row 0.
        yearList.getChildAt(1).performClick();
        SalesMonthsActivity months = follow(years, SalesMonthsActivity.class);
        assertEquals("2024", months.getIntent().getStringExtra("year"));
        // The subject travels on as the serialized "subjectModel" extra.
        assertEquals("physics", subjectOf(months).getSubjectId());
        // The months screen reuses the years list's id.
        RecyclerView monthList = months.findViewById(R.id.sales_years_recycler_view_id);
        assertEquals(Arrays.asList("March|", "January|"), rows(monthList));
        put("Data/Purchases/Sales/Months/2024/April", map("month", "April", "orderKey", "0"));
        assertEquals(Arrays.asList("April|", "March|", "January|"), rows(monthList));

        // Row 1 is March once April's key "0" put it first.
        monthList.getChildAt(1).performClick();
        MonthSalesActivity month = follow(months, MonthSalesActivity.class);
        assertEquals("2024", month.getIntent().getStringExtra("year"));
        assertEquals("March", month.getIntent().getStringExtra("month"));
        assertEquals("class10", subjectOf(month).getClassId());
    }

    /** Rule: the years list stops listening when its screen is gone. */
    @Test
    public void salesYearsStopListeningWithTheScreen() {
        put("Data/Purchases/Sales/Years/2024", map("year", "2024", "orderKey", "1"));
        ActivityController<SalesYearsActivity> years =
                menuController(openSubject(), R.id.subject_home_sales_and_earnings_btn_id, SalesYearsActivity.class);
        RecyclerView yearList = years.get().findViewById(R.id.sales_years_recycler_view_id);
        assertEquals(List.of("2024|"), rows(yearList));

        // Runs the screen through the rest of its lifecycle before the next write.
        years.pause().stop().destroy();
        put("Data/Purchases/Sales/Years/2025", map("year", "2025", "orderKey", "0"));
        // The adapter holds no items after destroy, so the new year is not added either.
        assertEquals(0, yearList.getAdapter().getItemCount());
    }

    /** The month's days by orderKey with a quarter of each day's sales and the total. */
    @Test
    public void monthScreenShowsDailySalesAndNetEarnings() {
        // d12's key "1" lists it before d05's "2"; April's day must not appear.
        put(SALES_COUNT + "2024/March/d05", day(400, 2, "5", "2"));
        put(SALES_COUNT + "2024/March/d12", day(250, 1, "12", "1"));
        put(SALES_COUNT + "2024/April/d01", day(800, 4, "1", "1"));

        MonthSalesActivity month = openMonth("2024", "March");
        // A quarter of each day's sales: 250 / 4 = 62.50 and 400 / 4 = 100.00.
        assertEquals(Arrays.asList("12, March 2024|₹62.50|Total transactions: 1|",
                        "5, March 2024|₹100.00|Total transactions: 2|"),
                rows(month.findViewById(R.id.sales_days_recycler_view_id)));
        // The month total is the sum of those quarters: 62.50 + 100.00 = 162.50.
        assertEquals("Your net earnings in this month: ₹162.50",
                ((TextView) month.findViewById(R.id.sales_days_total_month_sales_view_id)).getText().toString());

        // The fragment's view made again, as on the way back from the back stack, shows the same.
        Fragment days = month.getSupportFragmentManager().findFragmentById(R.id.month_sales_days_container_id);
        // Detach then attach destroys and remakes the fragment's view while the fragment stays.
        month.getSupportFragmentManager().beginTransaction().detach(days).commitNow();
        month.getSupportFragmentManager().beginTransaction().attach(days).commitNow();
        idle();
        // The same two days and the same total, not doubled, after the view is made again.
        assertEquals(2, rows(month.findViewById(R.id.sales_days_recycler_view_id)).size());
        assertEquals("Your net earnings in this month: ₹162.50",
                ((TextView) month.findViewById(R.id.sales_days_total_month_sales_view_id)).getText().toString());
    }

    /** The month's purchases with plan and my share of the net price. */
    @Test
    public void monthScreenShowsPurchasesWithMyShare() {
        // The share is net price / number of subjects / 4: 1200 / 3 / 4 = 100.00, and 500 / 1 / 4
        // = 125.00.
        put(PURCHASES + "2024/March/p1", purchase("p1", "Asha", "Gold", 3, 1200, "physics,chemistry,biology"));
        put(PURCHASES + "2024/March/p2", purchase("p2", "Ravi", "Basic", 1, 500, "physics"));
        put(PURCHASES + "2024/April/p3", purchase("p3", "Mina", "Basic", 1, 500, "physics"));

        MonthSalesActivity month = openMonth("2024", "March");
        // A one-month plan reads "1 month", more reads "months"; April's purchase is left out.
        assertEquals(Arrays.asList(date() + "|Asha|Gold|Plan: 3 months|₹100.00|",
                        date() + "|Ravi|Basic|Plan: 1 month|₹125.00|"),
                rows(month.findViewById(R.id.subject_home_rec_view_id)));
    }

    /** Purchases come ten at a time; the next page merges once it is read, without repeats. */
    @Test
    public void purchasesLoadTheNextPageWhenTheListEndIsReached() {
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 15; i++) {
            String id = String.format(Locale.US, "p%02d", i);
            // Each buyer pays 400 for one subject, so each row shows 400 / 4 = 100.00.
            put(PURCHASES + "2024/March/" + id, purchase(id, "Buyer " + i, "Basic", 1, 400, "physics"));
            expected.add(date() + "|Buyer " + i + "|Basic|Plan: 1 month|₹100.00|");
        }

        RecyclerView list = openMonth("2024", "March").findViewById(R.id.subject_home_rec_view_id);
        // First page is ten rows; the second page's read is answered by the idle below.
        assertEquals(expected.subList(0, 10), rows(list));
        idle();
        assertEquals(expected, rows(list));
        // A further idle must not add the last rows again.
        idle();
        assertEquals(expected, rows(list));
    }

    /** The Earnings menu item lists the subject's monthly earnings by orderKey, until the screen is gone. */
    @Test
    public void earningsMenuListsMonthlyEarnings() {
        // Only the physics node counts; chemistry's March entry must not show.
        put("Earnings/Instructor/MonthlyEarnings/physics/m02",
                map("totalEarning", 300, "totalTransaction", 2, "year", "2024", "month", "February", "orderKey", "2"));
        put("Earnings/Instructor/MonthlyEarnings/physics/m03",
                map("totalEarning", 1234.5, "totalTransaction", 5, "year", "2024", "month", "March", "orderKey", "1"));
        put("Earnings/Instructor/MonthlyEarnings/chemistry/m03",
                map("totalEarning", 99, "totalTransaction", 1, "year", "2024", "month", "March", "orderKey", "1"));

        ActivityController<EarningActivity> earnings = menuController(openSubject(), R.id.subject_home_earnings_btn_id, EarningActivity.class);
        RecyclerView list = earnings.get().findViewById(R.id.revenue_rec_view_id);
        // 1234.5 is shown with two decimals; key "1" puts March before February.
        assertEquals(Arrays.asList("Earning: ₹1234.50|Total transaction: 5|March|2024|",
                        "Earning: ₹300.00|Total transaction: 2|February|2024|"),
                rows(list));

        earnings.pause().stop().destroy();
        put("Earnings/Instructor/MonthlyEarnings/physics/m04",
                map("totalEarning", 10, "totalTransaction", 1, "year", "2024", "month", "April", "orderKey", "0"));
        // Still two rows after destroy, so the April entry is not added.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Earnings come ten at a time; the next page shows as soon as it is read. */
    @Test
    public void earningsLoadTheNextPageWhenTheListEndIsReached() {
        for (int i = 1; i <= 15; i++) {
            // Keys "01" to "15" keep text order equal to number order.
            put(String.format(Locale.US, "Earnings/Instructor/MonthlyEarnings/physics/m%02d", i),
                    map("totalEarning", i, "totalTransaction", 1, "year", "2024", "month", "M" + i, "orderKey", String.format(Locale.US, "%02d", i)));
        }
        RecyclerView list = menu(openSubject(), R.id.subject_home_earnings_btn_id, EarningActivity.class).findViewById(R.id.revenue_rec_view_id);
        assertEquals(10, rows(list).size());
        idle();
        // The second page of five arrives on one idle.
        assertEquals(15, rows(list).size());
    }

    /**
     * Purchase time in milliseconds shared by every purchase row.
     */
    private static final long TIME = 1710000000000L;

    private static <T extends Activity> T menu(DoubtStudentsActivity subject, int itemId, Class<T> screen) {
        return menuController(subject, itemId, screen).get();
    }

    private static <T extends Activity> ActivityController<T> menuController(DoubtStudentsActivity subject, int itemId, Class<T> screen) {
        // The item is taken from the toolbar's own menu and passed to onOptionsItemSelected.
        Toolbar toolbar = subject.findViewById(R.id.doubt_students_toolbar_id);
        subject.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        return followController(subject, screen);
    }

    /** Goes from the subject through the Sales item, the year and the month to the month screen. */
    private static MonthSalesActivity openMonth(String year, String month) {
        // Writes one year and one month, both with key "1", so each is the only and first row.
        put("Data/Purchases/Sales/Years/" + year, map("year", year, "orderKey", "1"));
        put("Data/Purchases/Sales/Months/" + year + "/" + month, map("month", month, "orderKey", "1"));
        SalesYearsActivity years = menu(openSubject(), R.id.subject_home_sales_and_earnings_btn_id, SalesYearsActivity.class);
        RecyclerView yearList = years.findViewById(R.id.sales_years_recycler_view_id);
        // Lays out the list so row 0 exists to be clicked.
        rows(yearList);
        yearList.getChildAt(0).performClick();
        SalesMonthsActivity months = follow(years, SalesMonthsActivity.class);
        RecyclerView monthList = months.findViewById(R.id.sales_years_recycler_view_id);
        rows(monthList);
        monthList.getChildAt(0).performClick();
        return follow(months, MonthSalesActivity.class);
    }

    private static SubjectModel subjectOf(Activity activity) {
        // Reads the subject passed on between the sales screens.
        return (SubjectModel) activity.getIntent().getSerializableExtra("subjectModel");
    }

    private static Map<String, Object> day(int totalSales, int transactions, String day, String orderKey) {
        // Year and month are fixed to March 2024; only the amounts, day and key vary.
        return map("totalSales", totalSales, "totalTransaction", transactions, "year", "2024",
                "month", "March", "day", day, "orderKey", orderKey);
    }

    private static Map<String, Object> purchase(String id, String name, String planName, int plan, int netPrice, String subjectIds) {
        return map("id", id, "name", name, "planName", planName, "plan", plan, "netPrice", netPrice,
                "subjectIds", subjectIds, "time", TIME);
    }

    /** The purchase time as the row shows it, in this machine's time zone. */
    private static String date() {
        // "hh" pads the hour to two digits, unlike the "h" patterns in the doubt tests.
        return new SimpleDateFormat("hh:mm a, EEE, d MMM yyyy", Locale.US).format(new Date(TIME));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        // LinkedHashMap keeps the pairs in the order given; keys must be Strings.
        Map<String, Object> map = new LinkedHashMap<>();
        // An odd count of arguments fails at keysAndValues[i + 1] with an index error.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
