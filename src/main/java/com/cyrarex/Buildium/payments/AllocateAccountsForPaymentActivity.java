/*
 * Shows a payment's journal postings with its totals and lets the user save them, acting as the
 * screen for AllocatePaymentPresenter. The caller passes the payment, accounts, balances and two
 * image upload ids through the intent, and onCreate builds the presenter and its save controller
 * from them. After recreation, onCreate restores the saved postings and ids. Lifecycle callbacks
 * drive the presenter's start, content loading and stop, and the presenter calls back into the
 * show methods to fill labels, the list and dialogs. The upload ids go back to the caller in the
 * cancel result and into saved state.
 */
package com.cyrarex.Buildium.payments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.api.DefaultRequestFactory;
import com.cyrarex.Buildium.api.PaymentRequests;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;
import com.cyrarex.Buildium.payments.dtos.JournalPosting;
import com.cyrarex.Buildium.payments.dtos.Payment;
import com.cyrarex.Buildium.payments.messages.ResourcePaymentMessages;
import com.cyrarex.Buildium.payments.presenters.AllocatePaymentPresenter;
import com.cyrarex.Buildium.payments.save.PaymentSaveControllerImpl;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.utils.SyncErrorMessages;
import com.cyrarex.Buildium.utils.SyncErrorTextProvider;
import com.cyrarex.Buildium.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AllocateAccountsForPaymentActivity extends FragmentActivity implements
		AllocatePaymentPresenter.AllocateScreen {
	private static final String TAG = AllocateAccountsForPaymentActivity.class.getSimpleName();

	private static final String ALLOCATION_EXTRA = "allocation";

	private static final String PAYMENT_DETAILS_EXTRA = "payment_details";

	private static final String ALL_GL_ACCOUNTS_EXTRA = "all_accounts";
	private static final String ACCOUNT_BALANCE_EXTRA = "account_balances";

	private static final String IMAGE_UPLOAD_ID_EXTRA = "image_upload_id";
	private static final String FAILED_IMAGE_UPLOAD_ID_EXTRA = "failed_image_upload_id";

	@Bind(R.id.amount_received_label_outstanding_balance)
	TextView mOutstandingBalanceLabel;
	@Bind(R.id.amount_received_label_interpreted_amount)
	TextView mAmountReceivedLabel;
	@Bind(R.id.payment_allocate_list_of_postings)
	RecyclerView mAllocationsView;
	@Bind(R.id.balance_total_amount)
	TextView mTotalBalanceInterpretedLabel;
	@Bind(R.id.amount_total_amount)
	TextView mTotalAmountInterpretedLabel;

	/**
	 * Each dialog field holds the last instance so its factory can dismiss it before building the
	 * next one. errorDialog is shared by the error, image upload error and unauthorized dialogs,
	 * so showing one closes whichever of them was open.
	 */
	private ProgressDialog savingDialog;
	private AlertDialog successDialog;
	private AlertDialog errorDialog;

	private AllocateAccountsForPaymentAdapter allocationsAdapter;

	private AllocatePaymentPresenter presenter;

	/**
	 * The collections are copied into ArrayLists because the parcelable list extras take that
	 * type. The cast means paymentDetails must be Parcelable at runtime. The caller gets its
	 * result under requestCode.
	 */
	public static void start(Activity source, Payment paymentDetails,
			Collection<GLAccount> allGLAccounts, Collection<GLAccountBalance> balances,
			int imageId, int failedImageId, int requestCode) {
		Intent detailsIntent = new Intent(source, AllocateAccountsForPaymentActivity.class);
		detailsIntent.putExtra(PAYMENT_DETAILS_EXTRA, (Parcelable) paymentDetails);
		detailsIntent.putParcelableArrayListExtra(ALL_GL_ACCOUNTS_EXTRA,
				new ArrayList<GLAccount>(allGLAccounts));
		detailsIntent.putParcelableArrayListExtra(ACCOUNT_BALANCE_EXTRA,
				new ArrayList<>(balances));
		detailsIntent.putExtra(IMAGE_UPLOAD_ID_EXTRA, imageId);
		detailsIntent.putExtra(FAILED_IMAGE_UPLOAD_ID_EXTRA, failedImageId);
		source.startActivityForResult(detailsIntent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_allocate_accounts_for_payment);
		ButterKnife.bind(this);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Payment paymentDetails = getIntent().getParcelableExtra(
				PAYMENT_DETAILS_EXTRA);
		ArrayList<GLAccount> allGLAccounts = getIntent().getParcelableArrayListExtra(
				ALL_GL_ACCOUNTS_EXTRA);
		ArrayList<GLAccountBalance> allBalances = getIntent().getParcelableArrayListExtra(
				ACCOUNT_BALANCE_EXTRA);
		// -1 is read for either id when the caller left it out.
		int imageId = getIntent().getIntExtra(IMAGE_UPLOAD_ID_EXTRA, -1);
		int failedImageId = getIntent().getIntExtra(FAILED_IMAGE_UPLOAD_ID_EXTRA, -1);

		Locale userLocale = BuildiumApplication.getLocale(this);
		presenter = new AllocatePaymentPresenter(this,
				new PaymentSaveControllerImpl(
						BuildiumApplication.getAnalyticsTracker(),
						BuildiumApplication.getTempFileStore(),
						BuildiumApplication.getUploadCache(),
						PaymentRequests.of(
								new DefaultRequestFactory()
						),
						de.greenrobot.event.EventBus.getDefault(),
						imageId,
						failedImageId
				),
				de.greenrobot.event.EventBus.getDefault(),
				paymentDetails,
				allGLAccounts,
				allBalances,
				new ResourcePaymentMessages(this),
				BuildiumApplication.getAnalyticsTracker(), userLocale);

		// After recreation, the saved postings and ids replace those from the intent. The
		// presenter must already exist here because both are pushed into it.
		if (savedInstanceState != null) {
			ArrayList<JournalPosting> savedPostings = savedInstanceState.getParcelableArrayList(
					ALLOCATION_EXTRA);
			presenter.setPostings(savedPostings);
			presenter.getSaveController().setIds(
					savedInstanceState.getInt(IMAGE_UPLOAD_ID_EXTRA),
					savedInstanceState.getInt(FAILED_IMAGE_UPLOAD_ID_EXTRA));
		}

		float space = getResources().getDimension(R.dimen.grid_1);
		allocationsAdapter = new AllocateAccountsForPaymentAdapter(presenter, userLocale);
		mAllocationsView.setAdapter(allocationsAdapter);
		mAllocationsView.setLayoutManager(new LinearLayoutManager(this));
		mAllocationsView.addItemDecoration(new VerticalSpaceItemDecoration(space));
		// Starting a drag on the list calls presenter.onListDragged.
		mAllocationsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					presenter.onListDragged();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with presenter.stop in onStop, so the presenter is active only while the screen is
		// visible. loadContent in onResume then runs on every return to the foreground, the first
		// one included.
		presenter.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		presenter.loadContent();
	}

	@Override
	protected void onStop() {
		super.onStop();
		presenter.stop();
	}

	@Override
	public void onBackPressed() {
		// The cancel result carries the upload ids as they stand now. The image extra takes
		// getUploadId and the failed extra takes getImageId, the same pairing onSaveInstanceState
		// writes and onCreate restores through setIds.
		Intent output = new Intent();
		output.putExtra(IMAGE_UPLOAD_ID_EXTRA, presenter.getSaveController().getUploadId());
		output.putExtra(FAILED_IMAGE_UPLOAD_ID_EXTRA, presenter.getSaveController().getImageId());
		setResult(RESULT_CANCELED, output);
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_allocate_accounts_for_payment, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save is enabled only while the presenter's summary reports isFullyAllocated. refreshSaveAction
		// invalidates the menu so this check runs again.
		menu.findItem(R.id.action_save)
				.setEnabled(presenter.getSummary()
						.isFullyAllocated());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Home goes through onBackPressed so it sets the same cancel result as the back key.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_save:
				presenter.save();
				break;
		}
		// Both handled cases still fall through to the superclass call.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Postings are copied into an ArrayList because the bundle's parcelable list needs that
		// type.
		ArrayList<JournalPosting> parcelablePostings = new ArrayList<>(
				presenter.getSummary()
						.getPostings()
		);
		outState.putParcelableArrayList(ALLOCATION_EXTRA,
				parcelablePostings);
		outState.putInt(IMAGE_UPLOAD_ID_EXTRA, presenter.getSaveController().getUploadId());
		outState.putInt(FAILED_IMAGE_UPLOAD_ID_EXTRA, presenter.getSaveController().getImageId());
	}

	@Override
	public void refreshSaveAction() {
		// Only refreshes the menu's save state; the activity is not finished here.
		invalidateOptionsMenu();
	}

	@Override
	public void showSaving() {
		createSavingDialog().show();
	}

	@Override
	public void hideSaving() {
		// Works because createSavingDialog dismisses the current dialog first; the new one it
		// builds is never shown.
		createSavingDialog().dismiss();
	}

	@Override
	public void showAllocationSaved() {
		createSuccessDialog().show();
	}

	@Override
	public void showPreparationError(String message, boolean finishOnDismiss) {
		// showPreparationError and showSaveError share createErrorDialog with different titles. Only
		// showPreparationError can pass finishOnDismiss true, which finishes the screen once the dialog is
		// dismissed.
		createErrorDialog(R.string.dialog_error_preparing_payment_title, message, finishOnDismiss).show();
	}

	@Override
	public void showImageUploadError(String message) {
		createImageUploadErrorDialog(message).show();
	}


	@Override
	public void showSaveError(String message) {
		createErrorDialog(R.string.dialog_error_saving_payment_title, message, false).show();
	}

	@Override
	public void showAttachmentRemoved() {
		createAttachmentRemovedDialog().show();
	}

	@Override
	public void showAuthenticationError() {
		createUnauthorizedDialog().show();
	}

	@Override
	public void hideKeyboard() {
		// need to hide the keyboard here, too.
		final InputMethodManager immanager =
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		final View view = getCurrentFocus();
		// The keyboard is hidden and focus cleared only when some view currently holds focus.
		if (immanager != null && view != null) {
			immanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}
	}

	@Override
	public void showPostingList(List<JournalPosting> postings) {
		allocationsAdapter.setPostings(postings);
	}

	@Override
	public void showPaymentLabel(String label) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// The label is skipped when there is no action bar.
			actionBar.setSubtitle(label);
		}
	}

	@Override
	public void showOutstandingBalance(String remainingTotal) {
		mOutstandingBalanceLabel.setText(remainingTotal);
	}

	@Override
	public void showAmountReceived(String paymentAmount) {
		mAmountReceivedLabel.setText(paymentAmount);
	}

	@Override
	public void showAllocatedTotal(String allocatedTotal) {
		mTotalBalanceInterpretedLabel.setText(allocatedTotal);
	}

	@Override
	public void showUserAllocatedAmount(String userAllocatedAmount) {
		mTotalAmountInterpretedLabel.setText(userAllocatedAmount);
	}

	private ProgressDialog createSavingDialog() {
		if (savingDialog != null) {
			savingDialog.dismiss();
		}
		savingDialog = new ProgressDialog(this, R.style.BuildiumAlertDialogStyle);
		savingDialog.setMessage(getString(R.string.dialog_saving_payment_title));
		savingDialog.setIndeterminate(true);
		savingDialog.setCancelable(false);
		return savingDialog;
	}

	private AlertDialog createSuccessDialog() {
		if (successDialog != null) {
			successDialog.dismiss();
		}
		// Dismissing the success dialog, by OK or any other way, opens the springboard and
		// finishes this activity without calling setResult.
		successDialog = new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle).setTitle(R.string.dialog_payment_saved_title)
				.setMessage(R.string.dialog_payment_saved_detail)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								SpringboardActivity.launch(AllocateAccountsForPaymentActivity.this);
								finish();
							}
						})
				.create();
		return successDialog;
	}

	private AlertDialog createErrorDialog(int titleErrorMessage, String message, final boolean finishOnDismiss) {
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		errorDialog = new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
				.setTitle(titleErrorMessage)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// With finishOnDismiss false the screen stays open after the dialog
								// closes.
								if (finishOnDismiss) {
									finish();
								}
							}
						})
				.create();
		return errorDialog;
	}

	private AlertDialog createImageUploadErrorDialog(String message) {
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		errorDialog = new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
				.setTitle(R.string.dialog_error_preparing_payment_title_image_upload)
				.setMessage(message)
				.setNegativeButton(R.string.receive_payment_text_remove_attachment_label,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								presenter.removeAttachment();
							}
						})
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								presenter.save();
							}
						})
				.create();
		return errorDialog;
	}

	private AlertDialog createAttachmentRemovedDialog() {
		// This dialog is not kept in a field, so no later dialog dismisses it.
		return new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
				.setMessage(R.string.dialog_payment_removed_attachment)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	private AlertDialog createUnauthorizedDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		// On dismiss it starts sign-in but leaves this activity in place.
		errorDialog = new AlertDialog.Builder(this, R.style.BuildiumAlertDialogStyle)
				.setMessage(
						new SyncErrorMessages(this).getErrorMessage(
								SyncErrorTextProvider.SyncError.AUTH_FAILURE_ERROR_UNAUTHORIZED))
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								SignInActivity.start(AllocateAccountsForPaymentActivity.this);
							}
						})
				.create();
		return errorDialog;
	}
}
