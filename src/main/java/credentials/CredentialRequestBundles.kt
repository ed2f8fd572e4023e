package credentials

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle
import androidx.credentials.a0_2
import androidx.credentials.b_2
import androidx.credentials.e_2
import androidx.credentials.g_2

/**
 * 帮助程序类，该类提供了一些便利方法，用于从公共提供的请求类中提取捆绑包数据。
 */
class CredentialRequestBundles {

    companion object {
        /**
         * 返回基本请求捆绑包。
         *
         * 请注意，此方法会根据请求的类型选择要展示给用户的图标。
         */
        fun buildRequestBundle(request: b_2, context: Context): Bundle {
            val bundle = request.b()
            val displayInfo = request.c().a()
            // The icon follows the request type: e_2 gets the password icon, g_2 the passkey icon,
            // and anything else the generic sign-in icon.
            displayInfo.putParcelable(
                "androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON",
                Icon.createWithResource(
                    context,
                    when (request) {
                        is e_2 -> a0_2.ic_password
                        is g_2 -> a0_2.ic_passkey
                        else -> a0_2.ic_other_sign_in
                    }
                )
            )
            // The display info is stored last, so the returned bundle already holds the icon.
            bundle.putBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO", displayInfo)
            return bundle
        }
    }
}
