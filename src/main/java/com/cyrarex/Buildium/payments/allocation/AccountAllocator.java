/*
 * Splits a payment's total across general-ledger account balances, largest balance first, and
 * answers balance lookups and sums for the presenters. setAccounts and setBalances index their
 * collections by id into unmodifiable maps, and allocate throws while either map is unset;
 * getTotalBalance also needs accounts set, since it iterates getAccounts. Balance lookups give
 * zero for ids with no balance entry, so sums can add any id without checks. clear drops both
 * maps, which makes isMissingData true again.
 */
package com.cyrarex.Buildium.payments.allocation;

import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;
import com.cyrarex.Buildium.payments.dtos.JournalPosting;
import com.cyrarex.Buildium.payments.dtos.Payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountAllocator {

    private Map<Long, GLAccount> accounts = null;
    private Map<Long, GLAccountBalance> balances = null;

    /**
     * Builds an id-keyed, read-only index; when two items share an id, the later one replaces the
     * earlier. A null collection throws at items.size().
     */
    public static Map<Long, GLAccount> indexAccounts(Collection<GLAccount> items) {

        Map<Long, GLAccount> indexed = new HashMap<>(items.size());
        for (GLAccount item : items) {
            indexed.put(item.getId(), item);
        }

        return Collections.unmodifiableMap(indexed);
    }

    public static Map<Long, GLAccountBalance> indexBalances(Collection<GLAccountBalance> items) {

        Map<Long, GLAccountBalance> indexed = new HashMap<>(items.size());
        for (GLAccountBalance item : items) {
            indexed.put(item.getId(), item);
        }

        return Collections.unmodifiableMap(indexed);
    }

    public void setAccounts(Collection<GLAccount> data) {
        this.accounts = indexAccounts(data);
    }

    /**
     * Returns the values view of the unmodifiable index, or null before setAccounts or after
     * clear.
     */
    public Collection<GLAccount> getAccounts() {
        return accounts != null ? accounts.values() : null;

    }

    public void setBalances(Collection<GLAccountBalance> data) {
        this.balances = indexBalances(data);
    }

    public Collection<GLAccountBalance> getBalances() {
        return balances != null ? balances.values() : null;
    }

    public void clear() {
        this.accounts = null;
        this.balances = null;
    }

    public boolean isMissingData() {
        return accounts == null || balances == null;
    }

    public boolean isReady() {
        return !isMissingData();
    }

    /**
     * Yields zero rather than null for an unset balance map or an unknown id, including id 0 used
     * by unassigned postings.
     */
    public BigDecimal getBalance(long glAccountId) {

        return balances != null && balances.containsKey(glAccountId)
                ?
                balances.get(glAccountId).getBalance()
                :
                BigDecimal.ZERO;
    }

    /**
     * Iterates accounts, not balances, so a balance whose id has no matching account is not
     * counted; throws if accounts were never set, because getAccounts returns null.
     */
    public BigDecimal getTotalBalance() {
        BigDecimal total = BigDecimal.ZERO;
        for(GLAccount account : getAccounts()) {
            total = total.add(AccountAllocator.this.getBalance(account.getId()));
        }

        return total;
    }

    /**
     * Adds the current balance of each distinct account the postings refer to, not the posting
     * amounts. doNotAddIds stops an account used by several postings from being counted twice:
     * postings on accounts 5, 5 and 7 with balances 100 and 40 give 140.
     */
    public BigDecimal sumBalances(List<JournalPosting> postings) {
        BigDecimal postingsTotal = BigDecimal.ZERO;
        List<Long> doNotAddIds = new ArrayList<>();

        for (JournalPosting posting : postings) {

            if (!doNotAddIds.contains(posting.getGlAccountId())) {
                postingsTotal = postingsTotal.add(getBalance(posting.getGlAccountId()));
            }

            doNotAddIds.add(posting.getGlAccountId());
        }
        return postingsTotal;
    }

    /*
          - sort so that you go from large balance to small balance
        - iterate on the list, if amount is more than the balance on that account, put that (max) in the allocated amount of that account
        - if there is amount left over, put the remainder in a posting without an account
     */
    public List<JournalPosting> allocate(Payment payment) {
        // Both maps must be loaded first, because the loop reads balances and filters by accounts.
        if (accounts == null || balances == null) {
            throw new RuntimeException("Here we need the GLAccounts and Balances");
        }

        List<GLAccountBalance> sortedBalances = new ArrayList<>(balances.values()); //get values and
        // Orders balances from largest to smallest, so the payment fills the biggest balances
        // first.
        Collections.sort(sortedBalances, new Comparator() { //sort
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareBalances((GLAccountBalance) lhs, (GLAccountBalance) rhs);
            }

            public int compareBalances(GLAccountBalance a, GLAccountBalance b) {
                return b.getBalance().compareTo(a.getBalance());
            }
        });

        BigDecimal amount = payment.getTotalAmount();
        List<JournalPosting> allocations = new ArrayList<JournalPosting>();

        for (GLAccountBalance balance : sortedBalances) {

            // Balances whose id has no loaded account get no posting at all.
            if (!accounts.containsKey(balance.getId())) {
                continue;
            }

            // Once the payment is used up, only accounts with a negative balance still get a
            // zero-amount posting; the rest are left out.
            if (amount.compareTo(BigDecimal.ZERO) == 0) {

                if (balance.getBalance().compareTo(BigDecimal.ZERO) < 0) {
                    JournalPosting posting = new JournalPosting(payment.getBankAccountId(), balance.getId(), balance.getName(), BigDecimal.ZERO);
                    allocations.add(posting);
                }

            } else {

                BigDecimal allocate;
                // Negative balances receive nothing but still get a posting. With a payment of 150
                // and balances 100, 80 and -20, the postings are 100, 50 and 0, and nothing is
                // left over.
                if (balance.getBalance().compareTo(BigDecimal.ZERO) < 0) {
                    allocate = BigDecimal.ZERO;
                } else if (amount.compareTo(balance.getBalance()) < 0) {
                    allocate = amount;
                } else {
                    allocate = balance.getBalance();
                }

                JournalPosting posting = new JournalPosting(payment.getBankAccountId(), balance.getId(), balance.getName(), allocate);
                allocations.add(posting);

                amount = amount.subtract(allocate);
            }
        }

        // Any positive remainder goes to a posting with account id 0 and an empty name, which the
        // presenters treat as unassigned. A payment of 250 against the balances above leaves 70
        // here.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            JournalPosting posting = new JournalPosting(payment.getBankAccountId(), 0L, "", amount);
            allocations.add(posting);
        }
        return allocations;
    }
}
