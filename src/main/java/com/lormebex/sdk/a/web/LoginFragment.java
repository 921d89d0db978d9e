/*
 * Lets the user log in with an email and password. The input is checked on the device, sent to the
 * "/gump/login.do" path, and on success the host activity closes with userId, accountType and
 * sessionKey as RESULT_OK extras. onCreateView binds the views and may pre-fill the username from
 * the "username" argument. onActivityCreated sets up the ContainerActivity header and wires the
 * buttons. The login button runs attemptLogin and then performLogin, and sign-up swaps in
 * SignUpFragment on the back stack.
 */
package com.lormebex.sdk.a.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class LoginFragment extends StatsFragment {

	private EditText usernameField;
	private EditText passwordField;
	private Button signUpButton;
	private Button loginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout and view ids are looked up from string names through ResourceUtil rather than R
		// constants.
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_login"), container, false);
		signUpButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "sign_up"));
		loginButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "login"));
		usernameField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "username"));
		passwordField = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "password"));
		// Arguments are optional; SignUpFragment supplies "username" when its automatic login
		// fails, so the email the user just registered reappears here.
		Bundle bundle = getArguments();
		if (bundle != null) {
			String username = bundle.getString("username");
			if (!TextUtils.isEmpty(username)) {
				usernameField.setText(username);
			}
		}
		return view;
	}

	/**
	 * The host must be a ContainerActivity or these casts throw ClassCastException.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		((ContainerActivity) getActivity()).setBackVisibility(View.VISIBLE);
		((ContainerActivity) getActivity()).setCancelVisibility(View.INVISIBLE);
		((ContainerActivity) getActivity()).setLogoVisibility(View.INVISIBLE);
		((ContainerActivity) getActivity()).setTitleText(ResourceUtil.getString(getActivity(), "login"));
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back-stack entry lets Back return here from sign-up; SignUpFragment pops
				// this entry when its automatic login fails.
				getFragmentManager().beginTransaction().addToBackStack("login")
						.replace(ResourceUtil.getId(getActivity(), "container"), new SignUpFragment()).commit();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		reportPageView(getClass().getName());
		super.onActivityCreated(savedInstanceState);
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
	 * The checks run in order and the first failure shows one toast and stops. For example, "abc"
	 * fails the length check, "abcd" passes it but fails isEmail, and a valid email with password
	 * "12345" fails the password range.
	 */
	private void attemptLogin() {
		final String uname = usernameField.getText().toString();
		final String pwd = passwordField.getText().toString();
		if (TextUtils.isEmpty(uname) || uname.length() < 4) { // 用户名长度至少4个字符
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!CommonUtil.isEmail(uname)) {
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
			return;
		}

		// The bounds are inclusive: a 20-character password passes and a 21-character one is
		// rejected.
		if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20) { // 密码长度至少6个字符,至多20个
			Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		performLogin(GumpPreference.ACCOUNT_TYPE_REG, uname, pwd);
	}

	/**
	 * platformId is sent to the server and saved as the login type on success, but the result
	 * extra always carries ACCOUNT_TYPE_REG.
	 */
	private void performLogin(final int platformId, final String email, final String pwd) {
		reportSubmit("login");
		new NetTask<Void, Void, ApiResponse>(
				getActivity()) {

			@Override
			protected ApiResponse doInBackground(Void... params) {
				// Runs off the UI thread; the typed username goes in the "email" parameter.
				return ApiClient.getInstance(getActivity()).path("/gump/login.do")
						.param("deviceId", DeviceUtil.getDeviceId(getActivity())).param("appId", GumpSDK.appId)
						.param("appkey", GumpSDK.appKey).param("email", email)
						.param("passwd", pwd).param("platformId", platformId).execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				// A null result or null data ends the task with no toast.
				if (result != null) {
					Log.d("LoginFragment", "response received");
					JsonResponse jsonResponse = result.getData();
					if (jsonResponse != null) {
						int code = jsonResponse.getInt("code");
						// Code 100000 with a parsable user is the only success path; a null parse
						// result also ends silently.
						if (code == 100000) {
							UserInfo bean = ResponseParser.parseUser(jsonResponse);
							if (bean != null) {
								// Saves the login type and credentials so SignChoiceFragment's
								// gumpLogin can replay them next time.
								GumpPreference.getInstance(getActivity()).setLoginType(platformId);
								GumpPreference.getInstance(getActivity()).setQuickUname(email);
								GumpPreference.getInstance(getActivity()).setQuickPwd(pwd);
								reportSubmitSuccess("login");
								// The userId is also kept in GumpSDK.payTag.
								GumpSDK.payTag = bean.userId;
								Intent data = new Intent();
								data.putExtra("userId", bean.userId);
								data.putExtra("accountType", GumpPreference.ACCOUNT_TYPE_REG);
								data.putExtra("sessionKey", bean.sessionKey);
								// setResult must come before finish so the caller receives the
								// extras.
								getActivity().setResult(Activity.RESULT_OK, data);
								getActivity().finish();
							}
						} else if (code == 100010) {
							// Response code 100010 shows the illegal_pwd_invalid message.
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_pwd_invalid"), Toast.LENGTH_SHORT)
									.show();
						} else if (code == 100012) {
							// Response code 100012 shows the illegal_user_not_exist message.
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "illegal_user_not_exist"),
									Toast.LENGTH_SHORT).show();
						} else {
							// Any other code gets the generic login_fail message.
							Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), "login_fail"), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}
		}.startIfOnline();

	}
}
