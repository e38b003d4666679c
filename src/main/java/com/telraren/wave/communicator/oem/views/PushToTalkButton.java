/*
 * A touch-driven push-to-talk control: pressing and lifting a finger drives the session's
 * push-to-talk manager, and the control's look follows that manager's state. Touches on the view
 * and on its children are intercepted and routed to onTouch. Down becomes a press and up or cancel
 * becomes a release, both through doPushToTalk, which calls the optional listener around the
 * manager call. refreshDrawableState first runs updateState, which reads the manager's state,
 * channel or endpoint to set the backgrounds, texts, text colour and enabled flag. It then lets
 * the framework rebuild the drawable state through onCreateDrawableState, which adds one custom
 * attribute for five of the manager's states.
 */
package com.telraren.wave.communicator.oem.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telraren.wave.communicator.oem.ApplicationOem;
import com.telraren.wave.communicator.oem.R;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WaveEndpointModel;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.session.PushToTalkManager;
import com.telraren.wave.thinclient.session.PushToTalkManager.PushToTalkInputSource;
import com.telraren.wave.thinclient.session.PushToTalkManager.PushToTalkState;

public class PushToTalkButton extends LinearLayout implements View.OnTouchListener {
	private static final String TAG = WtcLog.TAG(PushToTalkButton.class);

	/**
	 * Custom drawable-state attributes, one for each manager state that onCreateDrawableState
	 * marks, so state-list drawables can match them.
	 */
	private static final int[] STATE_ERROR			= { R.attr.state_error };
	private static final int[] STATE_SPEAKING		= { R.attr.state_speaking };
	private static final int[] STATE_PTT_TRYING		= { R.attr.state_ptt_trying };
	private static final int[] STATE_IN_PRIVATE_CALL = { R.attr.state_in_private_call };
	private static final int[] STATE_CALLING 		= { R.attr.state_calling };

	private final ApplicationOem mApplication;
	private final PushToTalkManager mPushToTalkManager;
	private FrameLayout mBackground;
	private LinearLayout mPttButton;
	/**
	 * Caller-controlled gate set by setUiEnabled; the view is enabled only when this and the
	 * manager's readiness are both true.
	 */
	private boolean mIsUiEnabled = true;
	private TextView mPrimaryText;
	private TextView mSecondaryText;
	/**
	 * Optional; each use checks it for null, so leaving it unset just skips the callbacks.
	 */
	private PushToTalkButtonListener mPushToTalkListener;

	public void setPushToTalkListener(PushToTalkButtonListener listener) {
		mPushToTalkListener = listener;
	}

	public interface PushToTalkButtonListener {
		void onPushToTalkPress();
		void onPushToTalkRelease();
	}

	public PushToTalkButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The application context must be an ApplicationOem or this cast throws; the manager is
		// fetched once and kept for the view's lifetime.
		mApplication = (ApplicationOem) context.getApplicationContext();
		mPushToTalkManager = mApplication.getSessionManager().getPushToTalkManager();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (null != inflater) {
			inflater.inflate(R.layout.ptt_button, this);

			// Listening on itself lets onTouch receive the events that onInterceptTouchEvent takes
			// from child views.
			this.setOnTouchListener(this);

			mBackground = (FrameLayout) findViewById(R.id.ptt_button_background);
			mPttButton = (LinearLayout) findViewById(R.id.ptt_button);
			mPrimaryText = (TextView) findViewById(R.id.ptt_button_primary_text);
			mSecondaryText = (TextView) findViewById(R.id.ptt_button_secondary_text);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The PTT button render state is managed manually.
		// We take everything from ACTION_DOWN to ACTION_CANCEL inclusive.
		// This ensures nested views e.g. the 'current talker' do not change the visual state we want.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Always receive all touch events.
				return true;
		}

		// Actions not listed above, such as a second finger's pointer events, get the default
		// handling.
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Returning true keeps the rest of the gesture coming to this view; on lift, the release is
	 * sent first and the event is then also given to the standard handler.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The PTT button render state is managed manually.
		// If we got an ACTION_DOWN we know we are pressed right now.
		// As touch is now overridden we do not pass to the standard on-touch handler.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				doPushToTalk(true);
				return true;
			case MotionEvent.ACTION_UP:
				doPushToTalk(false);
				return super.onTouchEvent(event);
			// A gesture cancelled by the system or a parent releases, as a lift does.
			case MotionEvent.ACTION_CANCEL:
				doPushToTalk(false);
				return true;
			// MOVE is consumed and leaves the PTT state as it is.
			case MotionEvent.ACTION_MOVE:
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateState() {
		String primaryText;
		String secondaryText;
		boolean isPttEnabled;
		Context context = getContext();
		PushToTalkState state = mPushToTalkManager.getPushToTalkState();

		if (state == PushToTalkState.Disconnected) {
			mBackground.setBackgroundResource(R.drawable.background_behind_ptt_channels);
			primaryText = context.getString(R.string.disconnected);
			secondaryText = "";
			isPttEnabled = false;
		} else {
			secondaryText = mPushToTalkManager.getPushToTalkStateText();
			// True for endpoint mode or a private call, wider than the endpoint-mode check in
			// doPushToTalk.
			boolean inEndpointMode = mPushToTalkManager.getIsInEndpointModeOrIsInPrivateCall();

			if (inEndpointMode) {
				// Receiving Private Call, Created Private Call, or Idle
				mBackground.setBackgroundResource(R.drawable.background_behind_ptt_calls);
				mPttButton.setBackgroundResource(R.drawable.private_ptt_button_selector);
				WaveEndpointModel endpoint = mPushToTalkManager.getEndpoint();
				// Here readiness follows the private call alone, even when no endpoint is set.
				isPttEnabled = mPushToTalkManager.getIsReadyToPttInPrivateCall();

				if (null != endpoint) {
					if (mApplication.getDebugEnabled()) {
						primaryText = endpoint.toDebugString();
					} else {
						primaryText = endpoint.getName();
					}
				} else {
					// Without an endpoint, a connected private call keeps the manager's state
					// text; otherwise both texts are replaced with the call label and the
					// no-endpoint hint.
					boolean privateCall = mPushToTalkManager.getIsInConnectedPrivateCall();

					if (privateCall) {
						primaryText = context.getString(R.string.private_call_unknown_caller);
					} else {
						primaryText = context.getString(R.string.call);
						secondaryText = context.getString(R.string.oem_ptt_no_endpoint_selected);
					}
				}
			} else {
				mBackground.setBackgroundResource(R.drawable.background_behind_ptt_channels);
				mPttButton.setBackgroundResource(R.drawable.group_ptt_button_selector);
				WaveChannelModel channel = mPushToTalkManager.getChannel();

				if (null != channel) {
					isPttEnabled = channel.getIsActivated() && channel.getTransmitable();
					if (mApplication.getDebugEnabled()) {
						primaryText = channel.toDebugString();
					} else {
						primaryText = channel.getName();
					}
				} else {
					isPttEnabled = false;
					primaryText = context.getString(R.string.oem_ptt_no_channel_selected);
					// The same message is shown in the secondary text and written to the log.
					secondaryText = "UNEXPECTED !mInEndpointMode && channel==null";
					WtcLog.warn(TAG, secondaryText);
				}
			}
		}

		// Example: the channel is activated but not transmitable, so isPttEnabled is false and the
		// view is disabled whatever mIsUiEnabled holds.
		this.setEnabled(isPttEnabled && mIsUiEnabled);
		mPrimaryText.setText(primaryText);
		mSecondaryText.setText(secondaryText);
		// The colour follows the manager's readiness only, so setUiEnabled(false) on a ready
		// channel disables the view but keeps the dark blue-black text.
		int primaryTextColorResId = isPttEnabled ? R.color.dark_blue_black : R.color.dark_grey;
		mPrimaryText.setTextColor(getResources().getColor(primaryTextColorResId));
	}

	public void setUiEnabled(boolean enabled) {
		mIsUiEnabled = enabled;
		// Re-runs updateState at once, so the enabled flag reflects the new gate.
		refreshDrawableState();
	}

	@Override
	public void refreshDrawableState() {
		// updateState is called only from here, so manager changes reach the texts and backgrounds
		// only when the drawable state is refreshed; it runs before super so the enabled flag is
		// already set when the state is rebuilt.
		updateState();

		super.refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the custom state when one applies.
		PushToTalkState state = PushToTalkState.Disconnected;
		// The manager is null if this runs before the constructor assigns it; that case is drawn
		// as Disconnected.
		if (mPushToTalkManager != null) {
			state = mPushToTalkManager.getPushToTalkState();
		}

		final int[] drawableState;

		// Each of these five states asks for one extra slot and fills it with its attribute; any
		// other state uses the base state unchanged.
		switch (state) {
			case Error:
				drawableState = super.onCreateDrawableState(extraSpace + 1);
				mergeDrawableStates(drawableState, STATE_ERROR);
				break;
			case Speaking:
				drawableState = super.onCreateDrawableState(extraSpace + 1);
				mergeDrawableStates(drawableState, STATE_SPEAKING);
				break;
			case Ptt_Trying:
				drawableState = super.onCreateDrawableState(extraSpace + 1);
				mergeDrawableStates(drawableState, STATE_PTT_TRYING);
				break;
			case InPrivateCall:
				drawableState = super.onCreateDrawableState(extraSpace + 1);
				mergeDrawableStates(drawableState, STATE_IN_PRIVATE_CALL);
				break;
			case Calling:
				drawableState = super.onCreateDrawableState(extraSpace + 1);
				mergeDrawableStates(drawableState, STATE_CALLING);
				break;
			default:
				drawableState = super.onCreateDrawableState(extraSpace);
		}

		return drawableState;
	}

	private void doPushToTalk(boolean press) {
		WtcLog.info(TAG, "+doPushToTalk(on=" + press + ")");

		// Only the press is gated, on endpoint mode without private-call readiness; the pressed
		// look, the listener and the manager are then all left alone.
		final boolean isInEndpointMode = mPushToTalkManager.getIsInEndpointMode();
		// The gate applies to the press only, so a press always gets its release. When it returns,
		// neither the pressed look nor the listener changes.
		if (press && isInEndpointMode && !mPushToTalkManager.getIsReadyToPttInPrivateCall()) {
			// Do not send signal to ThinClient when not ready to PTT in PrivateCall.
			return;
		}

		// The pressed look is set by hand because onTouch bypasses the default touch handling that
		// would normally set it.
		setPressed(press);
		
		// The listener hears a press before the manager acts and a release after it, so its calls
		// bracket the manager's.
		if (press && null != mPushToTalkListener) {
			mPushToTalkListener.onPushToTalkPress();
		}

		mPushToTalkManager.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, press);
		
		if (!press && null != mPushToTalkListener) {
			mPushToTalkListener.onPushToTalkRelease();
		}

		WtcLog.info(TAG, "-doPushToTalk(on=" + press + ")");
	}
}
