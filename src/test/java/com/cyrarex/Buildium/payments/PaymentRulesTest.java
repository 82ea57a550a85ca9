/*
 * Unit tests of payment rules without any screens: the account allocator splitting a payment over
 * account balances, the allocation presenter's save rule, and the entry presenter's amount,
 * length, visibility and loading rules. Collaborators are dynamic proxies from recorder that
 * append each call, as text, to calls and return empty or zero answers, so tests assert on that
 * text. The fixed accounts RENT, FEES and DEPOSITS are shared, along with builders for balances
 * and payments and a compact text form of postings. JUnit makes a new instance for each test, so
 * calls starts empty in each one, and tests that reuse it clear it themselves.
 */
package com.cyrarex.Buildium.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrarex.Buildium.payments.allocation.AccountAllocator;
import com.cyrarex.Buildium.payments.dtos.AccountType;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;
import com.cyrarex.Buildium.payments.dtos.JournalPosting;
import com.cyrarex.Buildium.payments.dtos.Lease;
import com.cyrarex.Buildium.payments.dtos.Payment;
import com.cyrarex.Buildium.payments.dtos.PaymentMethod;
import com.cyrarex.Buildium.payments.dtos.ResidentProfile;
import com.cyrarex.Buildium.payments.dtos.TenantForPayment;
import com.cyrarex.Buildium.payments.dtos.Unit;
import com.cyrarex.Buildium.payments.messages.PaymentMessages;
import com.cyrarex.Buildium.payments.messages.PaymentMethodText;
import com.cyrarex.Buildium.payments.presenters.AllocatePaymentPresenter;
import com.cyrarex.Buildium.payments.presenters.PaymentEntryPresenter;
import com.cyrarex.Buildium.payments.save.PaymentSaveController;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.upload.cache.UploadCache;
import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.KeyValueJoiner;
import com.cyrarex.Buildium.utils.ListResult;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    /**
     * The three accounts are two income accounts and one liability account, and their ids 401, 402
     * and 201 appear in the expected posting text.
     */
    private static final GLAccount RENT = new GLAccount(401, "Rent", "", AccountType.INCOME, "4000", 0);
    private static final GLAccount FEES = new GLAccount(402, "Fees", "", AccountType.INCOME, "4100", 0);
    private static final GLAccount DEPOSITS = new GLAccount(201, "Deposits", "", AccountType.LIABILITY, "2100", 0);

    /** Every call made on the stand-in, as "name arg1 arg2 ..."; answers are empty or zero. */
    private final List<String> calls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<?>... types) {
        // The proxy implements every interface it is given and routes every call through this one
        // handler.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            // Calls with no arguments pass null args, which is treated as an empty array.
            for (Object arg : args == null ? new Object[0] : args) {
                // Array arguments print through Arrays.toString, giving, for example,
                // "selectAccountTypes [LIABILITY, INCOME]".
                call.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
            }
            calls.add(call.toString());
            Class<?> type = method.getReturnType();
            // List returns an empty list, int returns 0 and boolean returns false. String returns
            // the method's own name, which is why a lease message shows up in calls as
            // "getLeaseMessage". Every other type returns null.
            return type == List.class ? Collections.emptyList() : type == int.class ? 0 : type == boolean.class ? false
                    : type == String.class ? method.getName() : null;
        });
    }

    private static GLAccountBalance balance(GLAccount account, String amount) {
        return new GLAccountBalance(account.getId(), account.getName(), new BigDecimal(amount), BigDecimal.ZERO);
    }

    /**
     * Every built payment is on lease 700 with bank account 10, and only the total varies.
     */
    private static Payment payment(String total) {
        Payment payment = new Payment();
        payment.setLeaseId(700);
        payment.setBankAccount(10, "Oak Street Apartments - 1A");
        payment.setTotalAmount(new BigDecimal(total));
        return payment;
    }

    /**
     * Each posting is written as accountId=amount, separated by spaces. toPlainString keeps a form
     * such as 1200.00, and an unassigned posting appears with id 0.
     */
    private static String postings(List<JournalPosting> postings) {
        StringBuilder text = new StringBuilder();
        for (JournalPosting posting : postings) {
            text.append(posting.getGlAccountId()).append('=').append(posting.getAmount().toPlainString()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void allocatorPaysTheLargestBalancesFirstAndLeavesTheRestUnassigned() {
        AccountAllocator allocator = new AccountAllocator();
        // The accounts set here decide which balances count, so the Repairs balance below is
        // ignored.
        allocator.setAccounts(Arrays.asList(RENT, FEES, DEPOSITS));
        // a balance of an account outside the picked types is skipped
        allocator.setBalances(Arrays.asList(balance(FEES, "50.00"), balance(RENT, "1200.00"),
                balance(new GLAccount(501, "Repairs", "", AccountType.EXPENSE, "5000", 0), "90.00")));

        // For 1300.00, rent gets 1200.00 first as the largest balance, even though fees come first
        // in the list. Fees get 50.00, and the remaining 1300 − 1250 = 50.00 becomes an unassigned
        // posting. For 700.00, rent alone absorbs all of it.
        assertEquals("401=1200.00 402=50.00 0=50.00", postings(allocator.allocate(payment("1300.00"))));
        assertEquals("401=700.00", postings(allocator.allocate(payment("700.00"))));
        // compareTo is used because BigDecimal.equals also compares scale; the total is 1200 + 50,
        // without Repairs.
        assertEquals(0, new BigDecimal("1250.00").compareTo(allocator.getTotalBalance()));
        // The result is the rent balance of 1200, not 1 + 10 or 2400, so the sum uses the balances
        // of the accounts the postings name and counts 401 once.
        assertEquals(0, new BigDecimal("1200.00").compareTo(allocator.sumBalances(Arrays.asList(
                new JournalPosting(10, 401, "Rent", BigDecimal.ONE), new JournalPosting(10, 401, "Rent", BigDecimal.TEN)))));
    }

    @Test
    public void allocatorGivesCreditBalancesNothingAndNeedsBothLists() {
        AccountAllocator allocator = new AccountAllocator();
        allocator.setAccounts(Arrays.asList(RENT, DEPOSITS));
        // With accounts but no balances the allocator reports missing data, and with both lists it
        // is ready.
        assertTrue(allocator.isMissingData());
        allocator.setBalances(Arrays.asList(balance(RENT, "100.00"), balance(DEPOSITS, "-500.00")));
        assertTrue(allocator.isReady());

        // The deposits balance is negative, so it still gets a posting but of 0. With a 120.00
        // payment, the 20.00 beyond rent stays unassigned.
        assertEquals("401=100.00 201=0", postings(allocator.allocate(payment("100.00"))));
        assertEquals("401=100.00 201=0 0=20.00", postings(allocator.allocate(payment("120.00"))));
        // clear brings back the missing-data state, so both lists have to be set again.
        allocator.clear();
        assertTrue(allocator.isMissingData());
    }

    private AllocatePaymentPresenter allocation(Payment payment) {
        PaymentSaveController saver = recorder(PaymentSaveController.class);
        AllocatePaymentPresenter.AllocateScreen screen = recorder(AllocatePaymentPresenter.AllocateScreen.class);
        PaymentMessages messages = recorder(PaymentMessages.class);
        // The presenter sees balances of rent 1200 and fees 50, and uses US formatting.
        return new AllocatePaymentPresenter(screen, saver, new EventBus(), payment, Arrays.asList(RENT, FEES, DEPOSITS),
                Arrays.asList(balance(RENT, "1200.00"), balance(FEES, "50.00")), messages, new AnalyticsTracker(), Locale.US);
    }

    @Test
    public void allocationSavesOnlyWhenEveryCentHasAnAccount() throws Exception {
        Payment payment = payment("1300.00");
        AllocatePaymentPresenter presenter = allocation(payment);
        presenter.loadContent();
        // The posting list is held by reference, so setting an account on one of its items below
        // changes the summary itself.
        List<JournalPosting> postings = presenter.getSummary().getPostings();
        assertEquals("401=1200.00 402=50.00 0=50.00", postings(postings));
        assertFalse(presenter.getSummary().isFullyAllocated());
        // While 50.00 has no account, save must not reach savePayment.
        presenter.save();
        assertFalse(calls.toString().contains("savePayment"));

        // the open 50.00 put on an account: saved, with only postings that carry an account and an amount
        postings.get(2).setGlAccount(201, "Deposits");
        // The blank row added here makes four postings, but it has no account or amount, so it is
        // left out of the saved JSON, which has three.
        presenter.addBlankPosting();
        assertEquals(4, presenter.getSummary().getPostings().size());
        assertTrue(presenter.getSummary().isFullyAllocated());
        presenter.save();
        assertTrue(calls.toString().contains("savePayment"));
        JSONArray saved = payment.toJson().getJSONArray("Postings");
        assertEquals(3, saved.length());
        assertEquals(201, saved.getJSONObject(2).getLong("GLAccountId"));
    }

    @Test
    public void allocationWithoutALeaseShowsTheLeaseMessage() {
        Payment payment = payment("10.00");
        payment.setLeaseId(0);
        // Lease id 0 stops loading with the lease message, passed here with true.
        allocation(payment).loadContent();
        assertTrue(calls.toString(), calls.contains("showPreparationError getLeaseMessage true"));
    }

    /** The entry presenter's upload cache; a test may give its own before calling entry. */
    private UploadCache uploads;

    private PaymentEntryPresenter entry(long leaseId) {
        // The tenant has id 300 and is on the given lease, in unit 20 of property 10.
        TenantForPayment tenant = new TenantForPayment(new ResidentProfile(300, "Tess", "Tenant"),
                new Lease(leaseId, false, Collections.<ResidentProfile>emptyList()),
                new Unit(20, 10, "Oak Street Apartments", "1A", null));
        // The range joiner links the two limits with a dash, which gives the over-limit text
        // "$0.01-$99,999,999.00".
        KeyValueJoiner range = (low, high) -> low + "-" + high;
        // The view and the picker are separate proxies, each implementing both interfaces, and
        // they log into the same calls list. Payment methods print as their enum names, and a
        // test's own uploads replaces the recorded UploadCache.
        return new PaymentEntryPresenter(recorder(PaymentEntryPresenter.PaymentEntryView.class, PaymentEntryPresenter.AccountPicker.class),
                recorder(PaymentEntryPresenter.PaymentEntryView.class, PaymentEntryPresenter.AccountPicker.class),
                new EventBus(), (PaymentMethodText) method -> method.name(), tenant, range,
                recorder(PaymentMessages.class), (TempFileStore) recorder(TempFileStore.class), uploads != null ? uploads : (UploadCache) recorder(UploadCache.class),
                new AnalyticsTracker(), Locale.US);
    }

    @Test
    public void entryTakesDigitsAsCentsAndSubmitsOnlyInRangeWithAccountsLoaded() {
        PaymentEntryPresenter presenter = entry(700);
        PaymentEntryPresenter.PaymentDisplayValues values = presenter.getDisplayValues();
        // Only the digits count, and they are read as cents: "$12.345" gives 12345 cents, which
        // shows as $123.45.
        presenter.setAmount("$12.345");
        assertEquals("$123.45", values.getAmountText());
        // A valid amount is not enough, because submitting also waits for both accounts and
        // balances to arrive.
        assertFalse(values.isSubmittable());

        presenter.onGlAccountsLoaded(new ListResult<List<GLAccount>>(Arrays.asList(RENT)));
        presenter.onGlAccountBalancesLoaded(new ListResult<List<GLAccountBalance>>(Arrays.asList(balance(RENT, "5.00"))));
        assertTrue(values.isSubmittable());
        assertEquals("$5.00", values.getBalanceText());

        // 10000000000 cents is $100,000,000.00, which is over the top limit, so the warning goes
        // to the view through the range text.
        presenter.setAmount("10000000000");
        assertFalse(values.isSubmittable());
        assertEquals("$0.01-$99,999,999.00", values.getOverLimitMessage());
        assertTrue(calls.contains("setAmountWarning $0.01-$99,999,999.00"));
        // 9999999900 cents is exactly $99,999,999.00, so the top limit is inclusive.
        presenter.setAmount("9999999900");
        assertTrue(values.isSubmittable());
        // An empty amount counts as no amount and cannot be submitted.
        presenter.setAmount("");
        assertFalse(values.isSubmittable());
    }

    @Test
    public void entryCutsCheckNumberAndMemoAndHidesTheCheckRowForCash() {
        PaymentEntryPresenter presenter = entry(700);
        Payment payment = presenter.getDisplayValues().getPayment();
        // The 34-character check number is cut to 30, and an 80-character memo is cut to 65,
        // leaving 0 characters.
        presenter.setCheckNumber("1234567890123456789012345678901234");
        assertEquals(30, payment.getCheckNumber().length());
        presenter.setNotes(new String(new char[80]).replace('\0', 'm'));
        assertEquals(65, payment.getMemo().length());
        assertEquals(0, presenter.getDisplayValues().getRemainingNotes());

        // The row stays hidden by default and shows once the method is set to the ordinal of
        // CHECK.
        assertEquals(View.GONE, presenter.getDisplayValues().getCashRowVisibility());
        presenter.setPaymentType(PaymentMethod.CHECK.ordinal());
        assertEquals(View.VISIBLE, presenter.getDisplayValues().getCashRowVisibility());
    }

    @Test
    public void entryLoadsTheStoredImageWithoutDeletingIt() {
        File photo = new File("check.jpg");
        // store answers with key 1, and getFiles holds the photo only under key 0.
        uploads = new UploadCache() {
            @Override public int store(File... files) { calls.add("store " + Arrays.toString(files)); return 1; }
            @Override public void upload(int key) { calls.add("upload " + key); }
            @Override public List<UploadedFile> getUploadedFiles(int key) { return Collections.emptyList(); }
            @Override public List<File> getFiles(int key) { return key == 0 ? Arrays.asList(photo) : Collections.<File>emptyList(); }
        };
        PaymentEntryPresenter presenter = entry(700);
        // Loading image 0 copies its files into a new store entry and uploads that, and the call
        // log shows no other UploadCache call. The image id then becomes the new key, 1.
        presenter.setImageId(0);
        presenter.loadImage();
        assertEquals(Arrays.asList("store [check.jpg]", "upload 1"), calls);
        assertEquals(1, presenter.getImageId());
    }

    @Test
    public void entryAsksForAccountsOrExplainsWhyNot() {
        entry(700).onResume();
        // On resume the picker is asked for liability and then income account types, and the lease
        // 700 account is selected.
        assertTrue(calls.toString(), calls.contains("selectAccountTypes " + Arrays.toString(new AccountType[]{AccountType.LIABILITY, AccountType.INCOME})));
        assertTrue(calls.contains("selectAccount 700"));

        calls.clear();
        entry(0).onResume();
        // Without a lease, resume reports the lease message with false, unlike the allocation
        // presenter's true.
        assertTrue(calls.contains("showPreparationError getLeaseMessage false"));

        calls.clear();
        // An authentication error on loading accounts sends the user to log in.
        entry(700).onGlAccountsLoaded(new ListResult<List<GLAccount>>(new ApiError(ApiError.ErrorType.AUTHENTICATION)));
        assertTrue(calls.contains("requireLogin"));
    }
}
