/*
 * Registration screen. It can pre-fill the email from a device account and checks input with the
 * same rules as LoginFragment before sending it to "/gump/reg.do". The two requests are chained:
 * only a 100000 registration response with a parsable user saves the credentials and starts
 * loginAfterSignUp with the same email and password. If that login fails, the screen goes back to
 * login, either by popping the back stack or by putting in a LoginFragment pre-filled with the
 * email. A successful login closes the host activity with userId, accountType and sessionKey
 * extras.
 */
package com.lormebex.sdk.a.web;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormebex.sdk.NetTask;
import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.payment.ui.StatsFragment;
import com.lormebex.sdk.json.JsonResponse;
import com.lormebex.sdk.bean.UserInfo;
import com.lormebex.sdk.net.api.ApiClient;
import com.lormebex.sdk.net.api.ApiResponse;
import com.lormebex.sdk.parser.ResponseParser;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.util.CommonUtil;
import com.lormebex.sdk.util.DeviceUtil;

import java.util.List;

public class SignUpFragment extends StatsFragment {

	private EditText usernameField;
	private EditText passwordField;
	private Button signUpButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_signup"), container, false);
		usernameField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "username"));
		passwordField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "pwd"));
		signUpButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "signup"));

		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptSignUp();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host must be a ContainerActivity or the cast throws ClassCastException.
		ContainerActivity containerActivity = (ContainerActivity) getActivity();
		containerActivity.setBackVisibility(View.VISIBLE);
		containerActivity.setCancelVisibility(View.INVISIBLE);
		containerActivity.setTitleText(ResourceUtil.getString(containerActivity, "signup"));
		// Offers device accounts each time the activity is created, before the page view is
		// reported.
		pickAccount();
		reportPageView(getClass().getName());
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * No accounts means nothing happens, one account fills the field directly, and several open a
	 * chooser dialog.
	 */
	private void pickAccount() {
		final List<Account> accounts = CommonUtil.getAccounts(getActivity());
		if (accounts != null && !accounts.isEmpty()) {
			if (accounts.size() != 1) {
				// Names are added in list order, so the dialog's "which" index maps straight back
				// to accounts.
				String[] items = new String[accounts.size()];
				for (int i = 0; i < accounts.size(); i++) {
					items[i] = accounts.get(i).name;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						fillAccountName(accounts.get(which));
					}
				});
				AlertDialog dialog = builder.create();
				// Touching outside does not close the chooser, though Back can still cancel it and
				// leave the field empty.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				fillAccountName(accounts.get(0));
			}
		}
	}

	private void fillAccountName(Account account) {
		usernameField.setText(account.name);
		// Moves focus to the password, since the email is already filled.
		passwordField.requestFocus();
	}

	/**
	 * 注册
	 */
	private void attemptSignUp() {
		final String email = usernameField.getText().toString();
		final String pwd = passwordField.getText().toString();
		if (TextUtils.isEmpty(email) || email.length() < 4) { // 用户名长度至少4个字符
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!CommonUtil.isEmail(email)) {
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20) { // 密码长度至少6个字符,至多20个
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT)
					.show();
			return;

		}

		reportSubmit("sign");
		new NetTask<Void, Void, ApiResponse>(
				getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				// Unlike the login call, registration sends no platformId.
				return ApiClient.getInstance(getActivity()).path("/gump/reg.do")
						.param("deviceId", DeviceUtil.getDeviceId(getActivity())).param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey).param("email", email).param("passwd", pwd)
						.execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignFragment", "response received");
					JsonResponse jsonResponse = result.getData();
					if (jsonResponse != null) {
						int code = jsonResponse.getInt("code");
						if (code == 100000) {
							UserInfo bean = ResponseParser.parseUser(jsonResponse);
							if (bean != null) {
								// The credentials are saved before the automatic login, so they
								// remain even if that login fails.
								GumpPreference.getInstance(getActivity()).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
								GumpPreference.getInstance(getActivity()).setQuickUname(email);
								GumpPreference.getInstance(getActivity()).setQuickPwd(pwd);
								reportSubmitSuccess("sign");
								// 注册成功，自动用刚注册的用户登录
								loginAfterSignUp(email, pwd);
							}
						} else if (code == 100011) {
							// Response code 100011 shows the illegal_user_exist message.
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_user_exist"),
									Toast.LENGTH_SHORT).show();
						} else {
							// Any other code shows signup_fail; a null result or null data shows
							// nothing.
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "signup_fail"), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}
		}.startIfOnline();
	}

	/**
	 * 注册成功后，自动用刚注册的用户登录
	 */
	private void loginAfterSignUp(final String email, final String pwd) {
		reportSubmit("login");
		new NetTask<Void, Void, ApiResponse>(
				getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				// platformId is sent here as the string "1".
				return ApiClient.getInstance(getActivity()).path("/gump/login.do")
						.param("deviceId", DeviceUtil.getDeviceId(getActivity())).param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey).param("email", email)
						.param("passwd", pwd)
						.param("platformId", "1").execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				if (result != null) {
					Log.d("SignFragment", "response received");
					JsonResponse jsonResponse = result.getData();
					// Null data or any code other than 100000 goes to the fallback below; a null
					// result skips both branches.
					if (jsonResponse != null && jsonResponse.getInt("code") == 100000) {
						UserInfo bean = ResponseParser.parseUser(jsonResponse);
						if (bean != null) {
							GumpPreference.getInstance(getActivity()).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
							GumpPreference.getInstance(getActivity()).setQuickUname(email);
							GumpPreference.getInstance(getActivity()).setQuickPwd(pwd);
							reportSubmitSuccess("login");
							Intent data = new Intent();
							data.putExtra("userId", bean.userId);
							data.putExtra("accountType", GumpPreference.ACCOUNT_TYPE_REG);
							data.putExtra("sessionKey", bean.sessionKey);
							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
							// The success toast is shown right after finish is requested.
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "signup_success"), Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						// When reached from LoginFragment's sign-up button, popping the "login"
						// entry returns to that LoginFragment.
						if (getFragmentManager().getBackStackEntryCount() > 0) {
							getFragmentManager().popBackStack();
						} else {
							// 自动登录失败, 返回登录界面
							Fragment fragment = new LoginFragment();
							// Otherwise a new LoginFragment is given the email as "username",
							// which its onCreateView puts in the field. This replacement adds no
							// back-stack entry.
							Bundle bundle = new Bundle();
							bundle.putString("username", email);
							fragment.setArguments(bundle);
							getFragmentManager()
									.beginTransaction()
									.replace(ResourceUtil.getId(getActivity(), "container"),
											fragment).commit();
						}
					}
				}
			}
		}.startIfOnline();
	}
}
