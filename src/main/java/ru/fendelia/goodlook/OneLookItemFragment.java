/*
 * Shows one item from a map of its fields and drives its buy, want, share and like buttons.
 * setItem must be called before the view is created, because onCreateView reads mItem right away.
 * Likes are applied optimistically: the map and button change at once, a POST or DELETE request
 * follows, and the old values are put back if the server does not confirm. The same mItem map is
 * returned by getItem, which the hosting activity sends back as its result. updateButtons is the
 * single place that renders want and like state, and it runs after every change and on each start.
 */
package ru.fendelia.goodlook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import ru.fendelia.goodlook.api.Api;
import ru.fendelia.goodlook.common.AnonymousLikesStorage;
import ru.fendelia.goodlook.common.Utils;
import ru.fendelia.goodlook.data.StatsHelper;
import ru.fendelia.goodlook.data.User;
import ru.fendelia.goodlook.data.WantedDataSource;

public class OneLookItemFragment extends Fragment {

	@InjectView( R.id.button_want )
	Button			mWantButton;

	@InjectView( R.id.button_like )
	Button			mLikeButton;

	@InjectView( R.id.button_share )
	Button			mShareButton;

	/**
	 * Item fields keyed as in the server JSON: id, name, price, seller, description, files, width,
	 * height, is_liked, number_of_likes and is_ads. toggleLike changes this map in place.
	 */
	private HashMap<String, Object>	mItem;
	private int						mLookId;

	public final static int			ITEM_REQUEST_CODE	= 1024;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// A fragment that the system rebuilds after its activity was recreated gets its item back
		if ( savedInstanceState != null ) {
			mItem = ( HashMap<String, Object> ) savedInstanceState.getSerializable( "item" );
			mLookId = savedInstanceState.getInt( "lookId", -1 );
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putSerializable( "item", mItem );
		outState.putInt( "lookId", mLookId );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = inflater.inflate( R.layout.fragment_look_item, container, false );
		ButterKnife.inject( this, rootView );

		// Depends on mItem already being set; a null mItem makes view creation fail here.
		StatsHelper.sendStats( "item", Utils.toInt( mItem.get( "id" ) ), "show" );

		ImageView imageView = ( ImageView ) rootView.findViewById( R.id.image_view );
		TextView priceTextView = ( TextView ) rootView.findViewById( R.id.price_text_view );
		TextView nameTextView = ( TextView ) rootView.findViewById( R.id.name_text_view );
		Button buyButton = ( Button ) rootView.findViewById( R.id.button_buy );
		buyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The buy action does nothing at all when Api.isNetworkAvailable(true) returns
				// false.
				if ( Api.isNetworkAvailable( true ) ) {

					StatsHelper.sendStats( "item", Utils.toInt( mItem.get( "id" ) ), "shop" );

					// A null or empty seller url makes the tap send the stats event but open
					// nothing.
					String link = ( String ) ( ( HashMap<String, Object> ) mItem.get( "seller" ) ).get( "url" );
					if ( link != null && link.length() > 0 ) {
						EasyTracker easyTracker = EasyTracker.getInstance( getActivity() );
						if ( easyTracker != null ) {
							easyTracker.send( MapBuilder.createEvent( "external_link", "shop", link, null ).build() );
						}

						Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
						startActivity( intent );
					}
				}
			}
		} );
		TextView shopTextView = ( TextView ) rootView.findViewById( R.id.shop_text_view );
		TextView descriptionTextView = ( TextView ) rootView.findViewById( R.id.description_text_view );

		mWantButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				toggleWant();
			}
		} );

		mShareButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				share();
			}
		} );

		mLikeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				toggleLike();
			}
		} );

		// A positive amount is shown with its currency, for example 1500 and "USD" giving "1500
		// USD". Zero, a negative amount or a missing price map (which throws) hides the field.
		try {
			int amount = Utils.toInt( ( ( HashMap<String, Object> ) mItem.get( "price" ) ).get( "amount" ) );
			if ( amount > 0 ) {
				String currency = ( String ) ( ( HashMap<String, Object> ) mItem.get( "price" ) ).get( "currency" );
				String priceText = String.format( Utils.formatterLocale, "%d %s", amount, currency );
				priceTextView.setText( priceText );
			} else {
				priceTextView.setVisibility( View.GONE );
			}
		} catch ( Exception e ) {
			priceTextView.setVisibility( View.GONE );
		}

		try {
			nameTextView.setText( Html.fromHtml( ( String ) mItem.get( "name" ) ) );
		} catch ( Exception e ) {
			nameTextView.setVisibility( View.GONE );
		}

		try {
			shopTextView.setText( Html.fromHtml( ( String ) ( ( HashMap<String, Object> ) mItem.get( "seller" ) ).get( "name" ) ) );
		} catch ( Exception e ) {
			shopTextView.setVisibility( View.GONE );
		}

		// Unlike name and shop, the description is set as plain text without HTML parsing.
		try {
			String description = ( String ) mItem.get( "description" );
			descriptionTextView.setText( description );
		} catch ( Exception e ) {
			descriptionTextView.setVisibility( View.GONE );
		}

		try {
			String imageUrl = ( String ) ( ( HashMap<String, Object> ) mItem.get( "files" ) ).get( "image_big" );
			if ( imageUrl != null && imageUrl.length() > 0 ) {
				LinearLayout.LayoutParams ll = ( LinearLayout.LayoutParams ) imageView.getLayoutParams();
				if ( ll != null ) {
					// The shorter screen side is used, so the image gets the same size whichever
					// way the device is held.
					int screenWidth;
					Point size = new Point();
					WindowManager w = getActivity().getWindowManager();
					if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2 ) {
						w.getDefaultDisplay().getSize( size );
						screenWidth = Math.min( size.x, size.y );
					} else {
						Display d = w.getDefaultDisplay();
						screenWidth = Math.min( d.getWidth(), d.getHeight() );
					}

					// запас с каждой стороны
					int space = ( int ) Utils.convertDpToPixel( 10, getActivity() );
					// Scales wide images down to fit the screen while keeping their ratio. With
					// screenWidth 720 and space 20 px, availableWidth is 680, and a 1000x1500
					// image becomes 680x1020. Narrower images keep their own size, and a missing
					// width or height fails when unboxed, leaving the layout params unchanged.
					try {
						int width = ( Integer ) mItem.get( "width" );
						int height = ( Integer ) mItem.get( "height" );
						int availableWidth = screenWidth - 2 * space;
						// too wide, need to resize image
						if ( width > availableWidth ) {
							float aspectRatio = ( float ) availableWidth / width;
							height = ( int ) ( height * aspectRatio );
							width = availableWidth;
						}
						ll.width = width;
						ll.height = height;
					} catch ( NullPointerException e ) {
					}
				}

				// The server sends a path, which is prefixed with the API host to form a full URL.
				imageUrl = "http://api.shopapp.example" + imageUrl;
				ImageLoader.getInstance().displayImage( imageUrl, imageView );

			} else {
				imageView.setVisibility( View.GONE );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			imageView.setVisibility( View.GONE );
		}

		updateButtons();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs again on each start so the buttons reflect want or like changes made while the
		// fragment was in the background.
		updateButtons();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Sets the button fields back to null, which is why updateButtons and the async callbacks
		// check them before using them.
		ButterKnife.reset( this );
	}

	public void setItem( HashMap<String, Object> item ) {
		mItem = item;
	}

	public HashMap<String, Object> getItem() {
		return mItem;
	}

	public void setLookId( int lookId ) {
		mLookId = lookId;
	}

	public int getLookId() {
		return mLookId;
	}

	/**
	 * Disables the want button until the data source reports completion. updateButtons runs right
	 * after the toggle starts and again at completion, which enables the button.
	 */
	private void toggleWant() {
		if ( Api.isNetworkAvailable( true ) ) {
			WantedDataSource wantedDataSource = WantedDataSource.getInstance();
			mWantButton.setEnabled( false );
			wantedDataSource.toggleWantStateForItem( mItem, new WantedDataSource.WantToggleCompletionListener() {
				@Override
				public void onComplete() {
					updateButtons();
					if ( mWantButton != null ) {
						mWantButton.setEnabled( true );
					}
				}
			} );
			updateButtons();
		}
	}

	private void share() {
		Utils.share( mItem );
	}

	/**
	 * Requires an access token even for anonymous users and returns silently without one. The
	 * current like state comes from is_liked when logged in, and from AnonymousLikesStorage
	 * otherwise.
	 */
	private void toggleLike() {
		if ( Api.isNetworkAvailable( true ) ) {
			User user = User.getInstance();
			final String accessToken = user.getAccessToken();
			if ( accessToken == null )
				return;

			final int itemId = Utils.toInt( mItem.get( "id" ) );
			mLikeButton.setEnabled( false );

			// is_liked must be present as a Boolean, or unboxing throws here.
			boolean isLiked = ( Boolean ) mItem.get( "is_liked" );
			boolean loggedIn = user.isLoggedIn();
			if ( !loggedIn ) {
				isLiked = AnonymousLikesStorage.hasLocalLikeForItemId( itemId );
			}

			// Unlike path: the count drops at once but never below zero, for example 3 to 2. The
			// failure handler puts back the captured 3.
			if ( isLiked ) {
				mItem.put( "is_liked", false );
				final int numberOfLikes = ( Integer ) mItem.get( "number_of_likes" );
				if ( numberOfLikes > 0 ) {
					mItem.put( "number_of_likes", numberOfLikes - 1 );
				}

				String apiStr = "items/" + Integer.toString( itemId ) + "/unlike?access_token=" + accessToken;
				// Success means the server confirmed the removal with status "removed". A null
				// result, a parse error or a missing status, which throws inside the try, all
				// count as failure.
				new Api.Request( Api.api( apiStr ), "DELETE" ) {
					@SuppressWarnings( "unchecked" )
					@Override
					protected void onPostExecute( String result ) {
						boolean confirmed = false;
						if ( result != null ) {
							try {
								Map<String, Object> map = Utils.jsonObjectMapper.readValue( result, Map.class );
								if ( map != null && map.get( "status" ).equals( "removed" ) ) {
									confirmed = true;
								}
							} catch ( Exception e ) {
								e.printStackTrace();
							}
						}

						// Failure restores the captured flag and count, and the anonymous local
						// store. The toast uses Utils.getContext, since this fragment may no
						// longer be attached.
						if ( !confirmed ) {
							mItem.put( "is_liked", true );
							mItem.put( "number_of_likes", numberOfLikes );
							if ( !loggedIn ) {
								AnonymousLikesStorage.addLocalLikeForItemId( itemId );
							}
							updateButtons();
							Context context = Utils.getContext();
							if ( context != null ) {
								Toast.makeText( context, R.string.toast_failed_to_unlike, Toast.LENGTH_SHORT ).show();
							}
						}

						// The like button was disabled before the request and is enabled again
						// only here, whatever the result.
						if ( mLikeButton != null ) {
							mLikeButton.setEnabled( true );
						}
					}
				}.execute();

				// The anonymous local store is updated right away, without waiting for the
				// server's answer.
				if ( !loggedIn ) {
					AnonymousLikesStorage.removeLocalLikeForItemId( itemId );
				}

				updateButtons();
			} else {
				// Like path: the stats event is sent before the request, and the count rises at
				// once, for example 0 to 1.
				mItem.put( "is_liked", true );
				StatsHelper.sendStats( "item", itemId, "like" );

				final int numberOfLikes = ( Integer ) mItem.get( "number_of_likes" );
				mItem.put( "number_of_likes", numberOfLikes + 1 );

				String apiStr = "items/" + Integer.toString( itemId ) + "/like?access_token=" + accessToken;
				new Api.Request( Api.api( apiStr ), "POST" ) {
					@SuppressWarnings( "unchecked" )
					@Override
					protected void onPostExecute( String result ) {
						boolean confirmed = false;
						if ( result != null ) {
							try {
								Map<String, Object> map = Utils.jsonObjectMapper.readValue( result, Map.class );
								// Success here requires status "created"; anything else rolls back
								// to the captured count and is_liked false.
								if ( map != null && map.get( "status" ).equals( "created" ) ) {
									confirmed = true;
								}
							} catch ( Exception e ) {
								e.printStackTrace();
							}
						}

						if ( !confirmed ) {
							mItem.put( "is_liked", false );
							mItem.put( "number_of_likes", numberOfLikes );
							if ( !loggedIn ) {
								AnonymousLikesStorage.removeLocalLikeForItemId( itemId );
							}
							updateButtons();
							Context context = Utils.getContext();
							if ( context != null ) {
								Toast.makeText( context, R.string.toast_failed_to_like, Toast.LENGTH_SHORT ).show();
							}
						}

						if ( mLikeButton != null ) {
							mLikeButton.setEnabled( true );
						}
					}
				}.execute();

				if ( !loggedIn ) {
					AnonymousLikesStorage.addLocalLikeForItemId( itemId );
				}

				updateButtons();
			}
		}
	}

	/**
	 * Does nothing while detached, because getActivity() is null then, or after the view is
	 * destroyed, because the button fields are null then. Ad items hide all three
	 * buttons. Otherwise the want button shows the WantedDataSource state, and the like button
	 * shows either a plain label or, when the count is positive, the label followed by the count
	 * in HTML, with the count's colour depending on the liked state.
	 */
	private void updateButtons() {
		Context context = getActivity();

		if ( context != null && mWantButton != null ) {
			int itemId = Utils.toInt( mItem.get( "id" ) );
			boolean isAds = ( Boolean ) mItem.get( "is_ads" );

			if ( isAds ) {
				mWantButton.setVisibility( View.GONE );
				mShareButton.setVisibility( View.GONE );
				mLikeButton.setVisibility( View.GONE );
			} else {
				mWantButton.setVisibility( View.VISIBLE );
				mShareButton.setVisibility( View.VISIBLE );
				mLikeButton.setVisibility( View.VISIBLE );

				boolean wanted = WantedDataSource.getInstance().containsItem( mItem );

				if ( wanted ) {
					mWantButton.setBackgroundResource( R.drawable.blue_button_inverted );
					mWantButton.setTextColor( context.getResources().getColorStateList( R.color.blue_button_text_color_inverted ) );
					mWantButton.setText( R.string.button_wanted );
				} else {
					mWantButton.setBackgroundResource( R.drawable.blue_button );
					mWantButton.setTextColor( context.getResources().getColorStateList( R.color.blue_button_text_color ) );
					mWantButton.setText( R.string.button_want );
				}

				boolean isLiked = ( Boolean ) mItem.get( "is_liked" );
				User user = User.getInstance();
				if ( !user.isLoggedIn() ) {
					isLiked = AnonymousLikesStorage.hasLocalLikeForItemId( itemId );
				}

				mLikeButton.setBackgroundResource( isLiked ? R.drawable.blue_button_inverted : R.drawable.blue_button );
				mLikeButton
						.setTextColor( context.getResources().getColorStateList( isLiked ? R.color.blue_button_text_color_inverted : R.color.blue_button_text_color ) );

				final int numberOfLikes = ( Integer ) mItem.get( "number_of_likes" );
				// For example, liked with 5 likes gives the liked label, two non-breaking spaces
				// and 5 in a font tag; with 0 likes only the label is shown.
				if ( numberOfLikes > 0 ) {
					String numberOfLikesStr = String.format( Utils.formatterLocale, "%s&nbsp;&nbsp;<font color=\"#%s\">%d</font>",
							context.getString( isLiked ? R.string.button_liked : R.string.button_like ), isLiked ? "ffffff" : "b4bee6", numberOfLikes );
					mLikeButton.setText( Html.fromHtml( numberOfLikesStr ) );
				} else {
					mLikeButton.setText( isLiked ? R.string.button_liked : R.string.button_like );
				}
			}
		}
	}
}
