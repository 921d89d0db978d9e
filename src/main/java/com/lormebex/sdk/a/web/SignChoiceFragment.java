/*
 * First sign-in screen. It offers email login, Facebook login and a play button, and can log in
 * automatically with the saved account type given in the "actionType" argument. When that type is
 * not -1, a Handler counts down from 3 and then calls performAction. countdownSeconds is shared by
 * the Handler, every click handler and onPause: setting it to -1 stops the countdown on the next
 * tick. performAction chooses quickLogin, gumpLogin, the Facebook WebFragment, or quickRegister
 * for any other value. quickRegister saves the generated credentials and calls performAction again
 * as a quick account.
 */
package com.lormebex.sdk.a.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.ApiKeys.Params;
import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.util.DeviceUtil;

public class SignChoiceFragment extends Fragment {

	private Button gumpLoginButton;
	private Button playButton;
	private TextView nickText;
	private ImageView userTypeIcon;
	private Button facebookLoginButton;
	/**
	 * Read from the arguments; -1 means no saved account, and quickRegister changes it to
	 * ACCOUNT_TYPE_QUICK_REG.
	 */
	private int actionType;
	/**
	 * Seconds left before the automatic login; any negative value means it was cancelled.
	 */
	private int countdownSeconds = 3;
	/**
	 * A no-argument Handler is bound to the Looper of the thread that constructs the fragment.
	 */
	private Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only message 0, the countdown tick, is handled.
			switch (msg.what) {
			case 0:
				// Cancelled: restores the normal play label and does not reschedule, so the chain
				// stops.
				if (countdownSeconds < 0) {
					playButton.setText(ResourceUtil.getString(getActivity(), "quick_play"));
				} else if (countdownSeconds == 0) {
					// Reaching zero fires the saved action once; no further tick is posted.
					performAction(actionType);
				} else {
					// Starting at 3, this shows 3, 2 and 1 one second apart and counts down to 0.
					// The next tick, about three seconds after the first, runs performAction.
					playButton.setText(String.format(ResourceUtil.getString(getActivity(), "quick_login"), countdownSeconds));
					countdownSeconds--;
					sendEmptyMessageDelayed(0, 1000L);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_sign_choice"), container, false);
		gumpLoginButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "gump_login"));
		playButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "play"));
		nickText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "tv_nick"));
		userTypeIcon = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "utype_tag"));
		facebookLoginButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "fb_login"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		// The arguments must be present; a missing "actionType" key reads as 0.
		actionType = bundle.getInt("actionType");

		ContainerActivity containerActivity = (ContainerActivity) getActivity();
		containerActivity.setBackVisibility(View.INVISIBLE);
		containerActivity.setCancelVisibility(View.VISIBLE);
		// The title is blank here; a logo is shown only when GumpSDK.logoShow is set.
		containerActivity.setTitleText("");

		if (GumpSDK.logoShow) {
			containerActivity.setLogoVisibility(View.VISIBLE);
			containerActivity.setLogoImage(ResourceUtil.getDrawableId(containerActivity, "logo"));
		}

		gumpLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
				transaction.replace(ResourceUtil.getId(getActivity(), "container"),
						Fragment.instantiate(getActivity(), LoginFragment.class.getName())).commit();
				// Cancels the countdown so an automatic login cannot fire under the login screen.
				countdownSeconds = -1;
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels first so a pending tick cannot start a second login after this manual
				// one.
				countdownSeconds = -1;
				performAction(actionType);
			}
		});

		facebookLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginWithFacebook();
				countdownSeconds = -1;
			}
		});

		// With no saved account there is no countdown, and the user must tap a button.
		if (actionType != -1) {
			refreshUserType(actionType);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing cancels the countdown for good; onResume does not restart it.
		countdownSeconds = -1;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the Handler does not touch views after the fragment is
		// destroyed.
		countdownHandler.removeMessages(0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * All three known types show the saved username with a matching icon. An unknown type leaves
	 * the views unchanged but still starts the countdown.
	 */
	private void refreshUserType(int type) {
		switch (type) {
		case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
			userTypeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "utype_quick"));
			nickText.setText(GumpPreference.getInstance(getActivity()).getQuickUname());
			break;
		case GumpPreference.ACCOUNT_TYPE_FB:
			userTypeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "utype_fb"));
			nickText.setText(GumpPreference.getInstance(getActivity()).getQuickUname());
			break;
		case GumpPreference.ACCOUNT_TYPE_REG:
			userTypeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "utype_gump"));
			nickText.setText(GumpPreference.getInstance(getActivity()).getQuickUname());
			break;
		default:
			break;
		}
		// The first tick runs at once and shows the starting number.
		countdownHandler.sendEmptyMessage(0);
	}

	/**
	 * Values other than the three account types, including -1 from a tapped play button, go to
	 * quickRegister.
	 */
	private void performAction(int actionType) {
		switch (actionType) {
		case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
			quickLogin();
			break;
		case GumpPreference.ACCOUNT_TYPE_FB:
			loginWithFacebook();
			// Facebook login leaves this screen, so the countdown is cancelled.
			countdownSeconds = -1;
			break;
		case GumpPreference.ACCOUNT_TYPE_REG:
			gumpLogin();
			break;
		default:
			quickRegister();
			break;
		}
	}

	protected void loginWithFacebook() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		// Opens WebFragment on the back stack with baseUrl plus "/facebook2/login.do?" and the
		// appId query parameter, so Back returns here.
		Bundle args = new Bundle();
		args.putString(Params.url, ApiClient.baseUrl + "/facebook2/login.do?"
				+ Params.appId + "=" + GumpSDK.appId);
		Fragment webFragment = Fragment.instantiate(getActivity(), WebFragment.class.getName(), args);
		transaction.replace(ResourceUtil.getId(getActivity(), "container"), webFragment).commit();
	}

	/**
	 * Creates an account from the device id, appId and appKey. No response code is checked; only a
	 * non-null parsed user counts as success.
	 */
	private void quickRegister() {
		new NetTask<Void, Void, ApiResponse>(
				getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				return ApiClient.getInstance(getActivity()).path("/quick/reg.do")
						.param("deviceId", DeviceUtil.getDeviceId(getActivity())).param(Params.appId, GumpSDK.appId)
						.param(Params.appKey, GumpSDK.appKey).execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignChoiceFragment", "response received");
					JsonResponse data = result.getData();
					UserInfo bean = ResponseParser.parseUser(data);
					if (bean != null) {
						// Saves the generated username and password as a quick account, so later
						// launches can use quickLogin.
						GumpPreference.getInstance(getActivity()).setLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
						GumpPreference.getInstance(getActivity()).setQuickUname(bean.userName);
						GumpPreference.getInstance(getActivity()).setQuickPwd(bean.password);
						// Switches to the quick type and calls performAction again, which runs
						// quickLogin. One tap therefore registers and then logs in.
						actionType = GumpPreference.ACCOUNT_TYPE_QUICK_REG;
						userTypeIcon.setImageResource(ResourceUtil.getDrawableId(getActivity(), "utype_quick"));
						nickText.setText(bean.userName);
						performAction(actionType);
					}
				}
			}
		}.startIfOnline();
	}

	private void quickLogin() {
		new NetTask<Void, Void, ApiResponse>(
				getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				ApiClient client = ApiClient.getInstance(getActivity());
				// The saved password is read in the background; the request carries the device id
				// and password but no username.
				final String pwd = GumpPreference.getInstance(getActivity()).getQuickPwd();
				return client.path("/quick/login.do")
						.param("deviceId", DeviceUtil.getDeviceId(getActivity())).param(Params.appId, GumpSDK.appId)
						.param("passwd", pwd).execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignChoiceFragment", "response received");
					JsonResponse data = result.getData();
					// As in quickRegister, only a parsed user decides success; a null result gives
					// no feedback.
					UserInfo bean = ResponseParser.parseUser(data);
					if (bean != null) {
						GumpSDK.payTag = bean.userId;
						Intent resultIntent = new Intent();
						resultIntent.putExtra("userId", bean.userId);
						resultIntent.putExtra("accountType", GumpPreference.ACCOUNT_TYPE_QUICK_REG);
						resultIntent.putExtra("sessionKey", bean.sessionKey);
						// Reports the quick account type to the caller and closes the activity.
						getActivity().setResult(Activity.RESULT_OK, resultIntent);
						getActivity().finish();
					}
				}
			}
		}.startIfOnline();
	}

	private void gumpLogin() {
		new NetTask<Void, Void, ApiResponse>(
				getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				ApiClient client = ApiClient.getInstance(getActivity());
				// Replays the email and password saved by LoginFragment or SignUpFragment. Unlike
				// LoginFragment, it sends no platformId and does not rewrite the saved values.
				final String email = GumpPreference.getInstance(getActivity()).getQuickUname();
				final String pwd = GumpPreference.getInstance(getActivity()).getQuickPwd();
				return client.path("/gump/login.do")
						.param("deviceId", DeviceUtil.getDeviceId(getActivity())).param(Params.appId, GumpSDK.appId)
						.param(Params.appKey, GumpSDK.appKey).param("email", email)
						.param("passwd", pwd).execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignChoiceFragment", "response received");
					JsonResponse jsonResponse = result.getData();
					if (jsonResponse != null) {
						int code = jsonResponse.getInt("code");
						// Code 100000 with a parsable user finishes with ACCOUNT_TYPE_REG and also
						// sets GumpSDK.payTag.
						if (code == 100000) {
							UserInfo bean = ResponseParser.parseUser(jsonResponse);
							if (bean != null) {
								GumpSDK.payTag = bean.userId;
								Intent resultIntent = new Intent();
								resultIntent.putExtra("userId", bean.userId);
								resultIntent.putExtra("accountType", GumpPreference.ACCOUNT_TYPE_REG);
								resultIntent.putExtra("sessionKey", bean.sessionKey);
								getActivity().setResult(Activity.RESULT_OK, resultIntent);
								getActivity().finish();
							}
						} else if (code == 100010) {
							// The error codes map to the same messages as in LoginFragment:
							// 100010, then 100012, then any other code.
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_pwd_invalid"), Toast.LENGTH_SHORT)
									.show();
						} else if (code == 100012) {
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_user_not_exist"),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "login_fail"), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}
		}.startIfOnline();
	}
}
