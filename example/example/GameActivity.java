/*
 * Embeds the SDK in a game screen: onCreate runs GumpSDK.init and then GumpSDK.start, buy and
 * logout pass on the player's requests, and onActivityResult prints what the SDK's screens send
 * back. Login and pay answers arrive as activity results, told apart by the SDK's request codes,
 * while logout answers through a callback.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lormebex.sdk.GumpSDK;

/**
 * A game as it embeds the SDK: init and start on launch, pay and logout on the player's request,
 * and the SDK's answers printed as they come back.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before start so that the app and channel ids later requests read, such as
		// GumpSDK.appId in the payment list, are already set.
		GumpSDK.init(this, "demo", "demo-key", "1000");
		GumpSDK.start(this);
	}

	public void buy(float amount) {
		Bundle payInfo = new Bundle();
		payInfo.putFloat("amount", amount);
		payInfo.putString("product", "gems_100");
		payInfo.putString("extraInfo", "order-of-the-game-1");
		payInfo.putString("serverId", "s1");
		payInfo.putString("roleId", "hero");
		GumpSDK.pay(this, payInfo);
	}

	public void logout() {
		GumpSDK.logout(this, new GumpSDK.Callback() {
			@Override
			public void onLogout() {
				System.out.println("[game] logged out");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data Intent falls to the last branch, and a missing int extra prints as 0.
		if (requestCode == GumpSDK.LOGIN_REQUEST_CODE && data != null) {
			System.out.println("[game] logged in: userId=" + data.getStringExtra("userId") + " accountType="
					+ data.getIntExtra("accountType", 0) + " sessionKey=" + data.getStringExtra("sessionKey"));
		} else if (requestCode == GumpSDK.PAY_REQUEST_CODE && data != null) {
			System.out.println("[game] paid: code=" + data.getIntExtra("code", 0) + " orderId="
					+ data.getExtras().get("orderId") + " extraInfo=" + data.getStringExtra("extraInfo"));
		} else {
			System.out.println("[game] request " + requestCode + " came back with result " + resultCode);
		}
	}
}
