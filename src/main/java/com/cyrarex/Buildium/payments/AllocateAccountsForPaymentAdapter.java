/*
 * Shows one editable row for each journal posting and one trailing "add account" row after them.
 * setPostings wraps each posting in its own AllocationPresenter, which shares the screen presenter
 * and its account allocator. Positions below items.size() are account rows, and the position after
 * the last of them is the add row. View types are layout ids, so onCreateViewHolder inflates them
 * directly. Binding passes widget events to the row's presenter and attaches the holder as that
 * presenter's view. lastAnimatedPosition is adapter state shared by every bind, so each row slides
 * in only once.
 */
package com.cyrarex.Buildium.payments;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.SortableEntry;
import com.cyrarex.Buildium.payments.presenters.AllocatePaymentPresenter;
import com.cyrarex.Buildium.payments.presenters.AllocationPresenter;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.JournalPosting;
import com.cyrarex.Buildium.views.IndexedAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AllocateAccountsForPaymentAdapter extends RecyclerView.Adapter<AllocateAccountsForPaymentAdapter.BaseViewHolder> {
    private final AllocatePaymentPresenter presenter;
    private final Locale locale;
    /**
     * The list starts empty, so before setPostings is called the count is 1 and only the add row
     * shows.
     */
    private List<AllocationPresenter> items = Collections.emptyList();

    /**
     * -1 means nothing has been animated yet, so row 0 animates on its first bind. This value is
     * not reset by setPostings.
     */
    private int lastAnimatedPosition = -1;

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
        bindItemViewHolder(baseViewHolder,i);
    }
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup,i);
    }
    public AllocateAccountsForPaymentAdapter(AllocatePaymentPresenter presenter, Locale locale) {
        this.presenter = presenter;
        this.locale = locale;
    }

    /**
     * Every call replaces all rows with new presenters, so any per-row presenter state from the
     * earlier list is dropped. notifyDataSetChanged then rebinds every visible row.
     */
    public void setPostings(List<JournalPosting> postings) {
        List<AllocationPresenter> rowPresenters = new ArrayList<>();
        for (JournalPosting posting : postings) {
            rowPresenters.add(new AllocationPresenter(presenter,presenter.getAccountAllocator(), posting,locale));
        }
        items = rowPresenters;
        notifyDataSetChanged();
    }

    public BaseViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType holds the layout id itself, so it is inflated directly. attachToRoot is false
        // because RecyclerView adds the view to the parent itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(viewType,viewGroup,false);
        BaseViewHolder holder;
        switch (viewType) {
            case R.layout.item_account_allocation:
                holder = new AccountViewHolder(itemView);
                break;
            case R.layout.item_header_new:
                holder = new AddViewHolder(itemView);
                break;
            default:
                throw new Error("Unexpected viewType in onCreateViewHolder");
        }
        return holder;
    }

    public void bindItemViewHolder(BaseViewHolder baseViewHolder, int i) {
        // With 3 postings, positions 0 to 2 are account rows and position 3 is the add row.
        if (i == items.size()) {
            bindAddViewHolder((AddViewHolder) baseViewHolder);
        } else {
            bindAccountViewHolder((AccountViewHolder) baseViewHolder,i);
        }
        runEntryAnimation(baseViewHolder.itemView,i);
    }

    @Override
    public int getItemViewType(int i) {
        // Returning a layout id as the view type removes the need for a separate mapping in
        // createItemViewHolder.
        return i == items.size() ? R.layout.item_header_new : R.layout.item_account_allocation;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is for the trailing add row.
        return items.size() + 1;
    }

    private void bindAddViewHolder(AddViewHolder addViewHolder) {
        addViewHolder.mAddAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.addBlankPosting();
            }
        });
    }

    private void bindAccountViewHolder(AccountViewHolder accountViewHolder, int i) {
        // The presenter is captured for this bind only. Holders are recycled, so every listener
        // below is set again on each bind.
        final AllocationPresenter allocationPresenter = items.get(i);
        accountViewHolder.mGlAccountPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Here i is the index in the dropdown, not the row position, because it shadows
                // the outer parameter.
                allocationPresenter.onAccountSelected(i);
            }
        });
        accountViewHolder.mGlAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allocationPresenter.clearAllocation();
            }
        });
        // Without this removal, a recycled holder would keep its old watcher, and typing would
        // also send amounts to a presenter from an earlier row.
        if (accountViewHolder.amountWatcher != null) {
            accountViewHolder.mAmountEntry.removeTextChangedListener(accountViewHolder.amountWatcher);
        }
        accountViewHolder.amountWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                allocationPresenter.onAmountEntered(editable.toString());
            }
        };
        // The watcher is added before attach, so any text the presenter later writes through
        // setAmount also reaches onAmountEntered.
        accountViewHolder.mAmountEntry.addTextChangedListener(accountViewHolder.amountWatcher);
        allocationPresenter.attach(accountViewHolder);
    }

    // Slides in each account row the first time it is shown; the trailing "add" row is never animated.
    private void runEntryAnimation(View view, int i) {
        if (i != items.size() && i > lastAnimatedPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.slide_in_left));
            // Positions only move upward, so after binding rows 0 to 4, binding row 2 again does
            // not replay the animation.
            lastAnimatedPosition = i;
        }
    }

    public static class AddViewHolder extends BaseViewHolder {
        @Bind({R.id.button_new})
        ImageButton mAddAccountButton;
        @Bind({R.id.text_label_new})
        TextView mLabel;

        public AddViewHolder(View view) {
            super(view);
            // The super constructor has already bound mLabel, so it can be used here.
            view.setBackgroundResource(R.drawable.accounting_grid_top_bottom);
            mLabel.setText(R.string.receive_payment_text_add_account);
        }
    }

    /**
     * The row's AllocationPresenter drives these widgets through the AllocationView methods below.
     */
    public static class AccountViewHolder extends BaseViewHolder implements AllocationPresenter.AllocationView {
        /**
         * This holds the watcher currently installed, so the next bind can remove it.
         */
        TextWatcher amountWatcher;
        @Bind({R.id.payment_allocate_entry_amount})
        EditText mAmountEntry;
        @Bind({R.id.payment_allocate_label_account_balance})
        TextView mGlAccountBalance;
        @Bind({R.id.payment_allocate_button_switch_account})
        ImageButton mGlAccountButton;
       @Bind({R.id.payment_allocate_picker_switch_account})
        AutoCompleteTextView mGlAccountPicker;
        private final IndexedAdapter accountAdapter;

        public AccountViewHolder(View view) {
            super(view);
            butterknife.ButterKnife.bind(this,view);
            accountAdapter = new IndexedAdapter(view.getContext(), true);
            mGlAccountPicker.setAdapter(accountAdapter);
            // Suggestions open after a single typed character.
            mGlAccountPicker.setThreshold(1);
        }

        @Override
        public void showAccounts(Collection<SortableEntry<GLAccount>> collection) {
            accountAdapter.setItems(collection);
        }

        @Override
        public SortableEntry<GLAccount> getItem(int i) {
            // The index matches the positions that onItemClick passes to onAccountSelected.
            return (SortableEntry<GLAccount>) accountAdapter.getItem(i);
        }

        @Override
        public void showAccount(String hint, String name) {
            mGlAccountPicker.setHint(hint);
            mGlAccountPicker.setText(name);
        }

        @Override
        public boolean isAccountEmpty() {
            // Only the entered text counts, so a row that shows just the hint is treated as empty.
            return mGlAccountPicker.getText().length() == 0;
        }

        @Override
        public void showAccountPicker() {
            mGlAccountPicker.showDropDown();
        }

        @Override
        public void setBalance(String balance) {
            mGlAccountBalance.setText(balance);
        }

        @Override
        public void setAmount(String amount) {
            mAmountEntry.setText(amount);
        }

        @Override
        public void moveCursorToEnd() {
            // The cursor is moved only in a focused field, so updates from the presenter leave
            // unfocused fields alone.
            if (mAmountEntry.hasFocus()) {
                mAmountEntry.setSelection(mAmountEntry.getText().length());
            }
        }

        @Override
        public void showEmptyAccount() {
            // The same button gets the clear icon in showSelectedAccount. Its click always calls
            // clearAllocation, whichever icon it shows.
            mGlAccountButton.setImageResource(R.drawable.ic_open_picker);
        }

        @Override
        public void showSelectedAccount() {
            mGlAccountButton.setImageResource(R.drawable.ic_clear);
        }
    }

    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
            // ButterKnife binds the @Bind fields of the concrete subclass, so subclass
            // constructors can use their widgets right after super.
            butterknife.ButterKnife.bind(this,view);
        }
    }
}
