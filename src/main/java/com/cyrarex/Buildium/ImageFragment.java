/*
 * Shows one photo of a property or unit with its caption, and lets users with full photo
 * permission edit the caption or delete the photo. onCreate reads the arguments that newInstance
 * builds. onCreateView binds the views, and onViewCreated loads the thumbnail and swaps the
 * progress bar for the image when it arrives. Each menu action opens a dialog, and its OK button
 * starts a request while a progress dialog shows. On success the fragment updates itself and tells
 * the hosting activity.
 */
package com.cyrarex.Buildium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.cyrarex.Buildium.api.ImageApi;
import com.cyrarex.Buildium.api.PropertiesApi;
import com.cyrarex.Buildium.api.UnitApi;
import com.cyrarex.Buildium.attachment.PhotoPermissions;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.ErrorListenerBuilder;
import com.cyrarex.Buildium.utils.FragmentDetachWorkaround;
import com.cyrarex.Buildium.utils.TextHelper;

public class ImageFragment
		extends Fragment
{
	private static final String TAG = ImageFragment.class.getSimpleName();

	/**
	 * Callbacks a hosting activity can implement to hear about successful deletes and caption
	 * edits; the fragment checks the host's type before it calls them.
	 */
	public interface PhotoActionListener
	{
		void onPhotoDeleted( long photoId );

		void onCaptionUpdated( long photoId, String caption );
	}

	@Bind ( R.id.text_comment ) TextView mTestCaption;

	@Bind ( R.id.image_photo_main ) ImageView mImage;

	@Bind ( R.id.progress ) ProgressBar mProgress;

	/**
	 * Packs the photo and the owning entity's type and id under the keys that onCreate reads back,
	 * so the keys must match on both sides.
	 */
	private static Bundle createArguments( PropertyImage photo, long entityTypeId, long entityId )
	{
		Bundle arguments = new Bundle();
		arguments.putParcelable( "asset", photo );

		arguments.putLong( "entityTypeId", entityTypeId );
		arguments.putLong( "entityId", entityId );

		return arguments;
	}

	/**
	 * Use this instead of the constructor, so the arguments survive when the system recreates the
	 * fragment.
	 */
	public static ImageFragment newInstance( PropertyImage photo, long entityTypeId, long entityId )
	{
		Bundle arguments = createArguments( photo, entityTypeId, entityId );
		ImageFragment fragment = new ImageFragment();
		fragment.setArguments( arguments );

		return fragment;
	}

	private PropertyImage photo;
	private long entityTypeId;
	private long entityId;

	/**
	 * Holds the current blocking dialog so the success and error listeners can dismiss it; each
	 * save or delete replaces it.
	 */
	private Dialog progressDialog = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// getArguments must not be null here, so the fragment has to be created through
		// newInstance.
		photo = getArguments().getParcelable( "asset" );

		entityTypeId = getArguments().getLong( "entityTypeId" );
		entityId = getArguments().getLong( "entityId" );

		// Without this, onCreateOptionsMenu is never called and the edit and delete actions do not
		// appear.
		setHasOptionsMenu( true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		View v = inflater.inflate( R.layout.fragment_photo, null );
		ButterKnife.bind( this, v );
		return v;
	}

	@Override
	public void onViewCreated( View view, Bundle b )
	{
		super.onViewCreated( view, b );

		mTestCaption.setText( photo.getCaption() );
		// The spinner shows and the image hides until the thumbnail arrives; only a success
		// listener is passed here.
		mProgress.setVisibility( View.VISIBLE );
		mImage.setVisibility( View.GONE );
		ImageApi.loadThumbnail( photo.getPhysicalFileName(),
		                        new Response.Listener<Bitmap>()
		                        {
			                        @Override
			                        public void onResponse( Bitmap response )
			                        {
				                        // Swaps the spinner for the loaded bitmap.
				                        mProgress.setVisibility( View.GONE );
				                        mImage.setVisibility( View.VISIBLE );
				                        mImage.setImageBitmap( response );
			                        }
		                        } );
	}

	/**
	 * Shows the edit action only for users with full photo permission on this entity type, and
	 * disables it while any sync is loading.
	 */
	private void updateEditItem( Menu menu )
	{
		MenuItem action = menu.findItem( R.id.action_edit );
		if( action != null )
		{
			action.setVisible( PhotoPermissions.hasFullLevel( SignInPrefs.getPermissionMap(), entityTypeId ) );
			action.setEnabled( !BuildiumApplication.getDataSyncManager().isAnyLoading() );
		}
	}

	private void updateDeleteItem( Menu menu )
	{
		MenuItem delete = menu.findItem( R.id.action_delete );
		if( delete != null )
		{
			delete.setVisible( PhotoPermissions.hasFullLevel( SignInPrefs.getPermissionMap(), entityTypeId ) );
			// Delete also needs a positive photo id, on top of the no-sync-loading rule.
			delete.setEnabled( !BuildiumApplication.getDataSyncManager().isAnyLoading() && photo.getId() > 0 );
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		// A photo with id 0 or below gets no menu at all, so edit and delete are offered only for
		// photos with a positive id.
		if( photo.getId() > 0 )
		{
			inflater.inflate( R.menu.fragment_photo, menu );
			updateEditItem( menu );
			updateDeleteItem( menu );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Both actions only open a dialog, and the request starts when the user confirms;
		// returning true marks the item as handled.
		switch( item.getItemId() )
		{
			case R.id.action_edit:
				showEditCaptionDialog();
				break;
			case R.id.action_delete:
				showDeleteDialog();
				break;
			default:
				return super.onOptionsItemSelected( item );
		}
		return true;
	}

	private void showEditCaptionDialog()
	{
		final View dialog = View.inflate( getActivity(), R.layout.dialog_edit_caption, null );

		final EditText editText = (EditText) dialog.findViewById( R.id.text );
		editText.setText( photo.getCaption() );
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Edit Caption" );
		builder.setView( dialog );
		builder.setNegativeButton( android.R.string.cancel, null );
		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// The typed caption goes through TextHelper.ellipsize with a limit of 100 before
				// it is saved.
				String caption = TextHelper.ellipsize( editText, 100 );
				saveCaption( photo.getId(), entityTypeId, caption );
			}
		} );
		builder.show();
		// Logged as a screen view each time the edit dialog opens.
		BuildiumApplication.getAnalyticsTracker().logScreen( AnalyticsTracker.AnalyticsScreen.PhotoEditScreen );
	}

	private void showDeleteDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( "Delete Photo" );
		builder.setMessage( "Delete this photo?" );
		builder.setNegativeButton( android.R.string.cancel, null );
		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				deletePhoto( photo.getId(), entityId, entityTypeId );
			}
		} );
		builder.show();
	}

	private void deletePhoto( final long photoId, long entityId, long entityTypeId )
	{
		// The application context is taken first, so the success toast does not depend on the
		// activity still being there when the response arrives.
		final Context context = getActivity().getApplicationContext();

		// Indeterminate, and the user can cancel it; it stays in progressDialog for both
		// listeners.
		progressDialog = ProgressDialog.show( getActivity(), null, "Deleting Photo...", true, true );

		Response.Listener<Void> listener = new Response.Listener<Void>()
		{
			@Override
			public void onResponse( Void response )
			{
				if( progressDialog != null )
				{
					progressDialog.dismiss();
				}
				Toast.makeText( context, "Photo Deleted", Toast.LENGTH_SHORT ).show();
				// Only a PhotosActivity host is told about the deletion.
				if( getActivity() instanceof PhotosActivity )
				{
					( (PhotoActionListener) getActivity() ).onPhotoDeleted( photoId );
				}
			}
		};

		// The error listener gets the same progress dialog to close, shows the delete error toast,
		// and logs the photo id, entity id and entity type.
		Response.ErrorListener errorListener = new ErrorListenerBuilder().setDialog( progressDialog )
		                                                .setToastMessage( R.string.error_deleting_photo )
		                                                .setLogInfo( TAG, new StringBuilder( "Tried to delete a Photo with id: " ).append( photoId ).append( ", for entityId: " ).append( entityId ).append( ", with entityTypeId: " ).append( entityTypeId ) )
		                                                .createErrorListener();

		// entity type 2 is a property, 3 is a unit
		if( entityTypeId == 2L )
		{
			// Property photos use the properties endpoint, keyed by property id and photo id.
			BuildiumApplication.getRequestQueue().add( PropertiesApi.deletePropertyImage( entityId, photoId, listener, errorListener ) );
		}
		else if( entityTypeId == 3L )
		{
			// Unit photos use the unit endpoint in the same way.
			BuildiumApplication.getRequestQueue().add( UnitApi.deleteUnitImage( entityId, photoId, listener, errorListener ) );
		}
		else
		{
			// Any other entity type sends no request and is recorded both as an error log line and
			// as a logged exception.
			BuildiumApplication.getCrashlyticsLogger()
			                   .log( Log.ERROR, TAG, String.format( "We got here because we did not implement deletion of Photos for entity type: %d", entityTypeId ) );
			BuildiumApplication.getCrashlyticsLogger()
			                   .logException( new RuntimeException( String.format( "Cannot delete Photo for entity type: %d", entityTypeId ) ) );
		}
	}

	/**
	 * Shows a progress dialog and sends the new caption for this photo; on success it stores the
	 * caption on the photo, updates the visible text and tells a PhotoActionListener host.
	 */
	private void saveCaption( final long photoId, long entityTypeId, final String caption )
	{
		getActivity().getApplicationContext();
		progressDialog = ProgressDialog.show( getActivity(), null, "Saving Caption...", true, true );

		Response.Listener<String> listener = new Response.Listener<String>()
		{
			@Override
			public void onResponse( String response )
			{
				if( progressDialog != null )
				{
					progressDialog.dismiss();
				}
				// The local copy and the text view change only after the server accepts the
				// caption, so a failed save leaves the old caption on screen.
				photo.setCaption( caption );
				mTestCaption.setText( caption );
				if( getActivity() instanceof PhotoActionListener )
				{
					( (PhotoActionListener) getActivity() ).onCaptionUpdated( photoId, caption );
				}
			}
		};

		// The error path closes the same progress dialog and shows the caption error toast.
		Response.ErrorListener errorListener = new ErrorListenerBuilder().setDialog( progressDialog )
		                                                .setToastMessage( R.string.error_saving_caption )
		                                                .setLogInfo( TAG, new StringBuilder( "Cannot delete Caption for Photo: " ).append( photoId ) )
		                                                .createErrorListener();

		// Unlike deletion, this call takes the two listeners directly, not a request that is added
		// to the queue here.
		ImageApi.updateCaption( photoId, entityTypeId, caption, listener, errorListener );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Runs after super.onDetach and passes the tag and this fragment to
		// FragmentDetachWorkaround to clear its child fragment manager.
		FragmentDetachWorkaround.clearChildFragmentManager( TAG, this );
	}
}
