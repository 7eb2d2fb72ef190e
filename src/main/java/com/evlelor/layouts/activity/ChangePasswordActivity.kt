/*
 * Lets a signed-in user change their password. The submit button checks both fields, then sends
 * the old password, the new password, and the user's ID and UUID from the USER_DATA preferences
 * through the Retrofit ApiInterface. myPref is shown while the call runs and is dismissed in both
 * callbacks. A status of 1 shows the server message and closes the screen; any other answer shows
 * the message and keeps the screen open.
 */
package com.evlelor.layouts.activity

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evlelor.layouts.R
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.Register
import com.evlelor.layouts.utils.ApplicationLocale
import com.evlelor.layouts.utils.MyPref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Created in onCreate before any click can reach it, so the callbacks can always close what
     * show() opened.
     */
    lateinit var myPref: MyPref
    override fun onCreate(savedInstanceState: Bundle?) {
        val activity = this@ChangePasswordActivity
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        myPref = MyPref(activity)
        ApplicationLocale.setApplicationLocale(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimary)
        }
        findViewById<ImageView>(R.id.cpwdBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            var edtOPwd = findViewById<EditText>(R.id.edt_Opwd)
            var edtNpwd = findViewById<EditText>(R.id.edt_Npwd)
            // The checks run in order and only the first failing one sets an error, so an empty
            // old password is reported before anything about the new one.
            if (edtOPwd.text.isEmpty()) {
                edtOPwd.error = "Please Enter Old Password"
            } else if (edtNpwd.text.isEmpty()) {
                edtNpwd.error = "Please Enter New Password"
            } else if (edtOPwd.text.length < 8) {
                edtOPwd.error = "Password Must Be More Then 8 Chars"
            } else if (edtNpwd.text.length < 8) {
                edtNpwd.error = "Password Must Be More Then 8 Chars"
            } else if (edtOPwd.text.isNotEmpty() || edtNpwd.text.isNotEmpty() || edtOPwd.text.length > 7 || edtNpwd.text.length > 7) {
                val service = ApiClient.getClient()!!.create(ApiInterface::class.java)

                val pref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
                val str_UUID = pref.getString("UUID", null)
                val str_ID = pref.getString("ID", null)

                Log.d("user_id", str_ID!!)
                Log.d("user_uuid", str_UUID!!)

                // Shown just before enqueue; every path through the callbacks below calls
                // dismiss().
                myPref.show()

                // enqueue runs the request off the main thread and delivers onResponse or
                // onFailure back on it, which is why the callbacks can show toasts and call
                // finish().
                service.doChangePwd(edtOPwd.text.toString(), edtNpwd.text.toString(), str_ID, str_UUID)
                    .enqueue(object : Callback<Register> {
                        override fun onResponse(
                            call: Call<Register>,
                            response: Response<Register>
                        ) {
                            // The dialog is dismissed first, so it closes on every answer. A
                            // missing body (a non-2xx response) is shown like a failed request.
                            try {
                                myPref.dismiss()
                                if (response.body() == null) return onFailure(call, HttpException(response))
                                // A status of 1 counts as success, so the message is shown long
                                // and the screen closes. Any other status leaves the fields filled
                                // in for another try.
                                if (response.body()!!.status == 1) {
                                    Toast.makeText(
                                        applicationContext,
                                        response.body()!!.message,
                                        Toast.LENGTH_LONG
                                    )
                                        .show()
                                    finish()
                                } else {
                                    Toast.makeText(
                                        applicationContext,
                                        "${response.body()!!.message}",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } catch (_: Exception) {

                            }
                        }

                        override fun onFailure(call: Call<Register>, t: Throwable) {
                            myPref.dismiss()
                            // The throwable's message is appended directly after the word Fail,
                            // with no separator.
                            Toast.makeText(
                                applicationContext, "Fail" + t.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    })
            }
        }
    }
}
