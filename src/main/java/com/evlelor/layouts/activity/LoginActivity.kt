/*
 * Shows a login form unless the USER_DATA preferences already hold both an ID and a UUID, in which
 * case it forwards straight to DashboardActivity. The submit handler checks the username and
 * password fields in order and shows MyPref's busy indicator. It then sends both field texts
 * through ApiInterface.doLogin as a queued Retrofit call. The response callback either stores the
 * returned id and uuid under ID and UUID and opens the dashboard, or toasts the server message;
 * transport errors and bodiless responses end in onFailure. RegisterActivity writes the same two
 * keys, so success on either screen makes later launches skip this form.
 */
package com.evlelor.layouts.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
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

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached; the callbacks use it to show and hide
     * the busy indicator around the request.
     */
    lateinit var myPref: MyPref

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Setting the status bar colour needs API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        ApplicationLocale.setApplicationLocale(this)
        myPref = MyPref(this)
        // Both keys must be present to count as logged in; a stored ID without a UUID still shows
        // the form.
        val sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        val userid = sp.getString("ID", null)
        val uuuid = sp.getString("UUID", null)
        // The login form is only wired up when no user is stored yet
        if (userid == null || uuuid == null) {
            findViewById<Button>(R.id.btn_submit).setOnClickListener(View.OnClickListener {
                // Checks run in order and stop at the first failure, so a blank username is
                // reported even when the password is also empty; the length test counts raw
                // characters, so 7 characters are rejected and exactly 8 are accepted.
                if (findViewById<EditText>(R.id.edt_uname).text.length == 0) {
                    Toast.makeText(this, "Please Enter Username", Toast.LENGTH_LONG).show()
                } else if (findViewById<EditText>(R.id.edt_pwd).text.length == 0) {
                    Toast.makeText(this, "Please Enter Password", Toast.LENGTH_LONG).show()
                } else if (findViewById<EditText>(R.id.edt_pwd).text.length < 8) {
                    Toast.makeText(this, "Password Must Be More Then 8 Chars", Toast.LENGTH_LONG).show()
                } else {
                    if (!(findViewById<EditText>(R.id.edt_uname).text.length > 0
                                || findViewById<EditText>(R.id.edt_pwd).text.length > 0
                                || findViewById<EditText>(R.id.edt_pwd).text.length >= 8)) {
                        return@OnClickListener
                    }
                    myPref.show()
                    // A client and service are created on every click; getClient() is asserted
                    // non-null, so a null there throws inside the listener.
                    val apiService = ApiClient.getClient()!!.create(ApiInterface::class.java)
                    val call = apiService.doLogin(
                        findViewById<EditText>(R.id.edt_uname).text,
                        findViewById<EditText>(R.id.edt_pwd).text
                    )
                    call.enqueue(object : Callback<Register> {
                        override fun onResponse(call: Call<Register>, response: Response<Register>) {
                            try {
                                // Dismissed before the body is read, so the progress dialog closes
                                // on every answer.
                                myPref.dismiss()
                                // An error status has no body; it is shown like a failed request.
                                if (response.body() == null) return onFailure(call, HttpException(response))
                                // Only a status of 1 counts as success; any other value, 0
                                // included, falls through to a toast of the server's message.
                                if (response.body()!!.status == 1) {
                                    Toast.makeText(applicationContext, response.body()!!.message, Toast.LENGTH_LONG).show()
                                    val i = Intent(applicationContext, DashboardActivity::class.java)
                                    i.putExtra("DATA", "1")
                                    // finish() only marks the activity to close, so the preference
                                    // writes below still run in this callback.
                                    startActivity(i)
                                    finish()
                                    val editor = sp.edit()
                                    editor.putString("ID", response.body()!!.id)
                                    editor.putString("UUID", response.body()!!.uuid)
                                    // commit() writes synchronously, so the id and uuid are saved
                                    // before the callback returns and the next launch takes the
                                    // stored-user branch.
                                    editor.commit()

                                } else {
                                    val toast = Toast.makeText(
                                        applicationContext,
                                        "" + response.body()!!.message,
                                        Toast.LENGTH_SHORT
                                    )
                                    toast.show()
                                }
                            } catch (e: Exception) {
                                // Any exception raised while handling the response is only logged
                                // under TAG; the user sees nothing beyond the dismissed indicator.
                                Log.d("TAG", "" + e)
                            }

                        }

                        // Also called directly from onResponse when there is no body. The toast
                        // joins Fail to the throwable's message with no space, e.g. a message of
                        // timeout shows Failtimeout, and a null message shows Failnull.
                        override fun onFailure(call: Call<Register>?, t: Throwable) {
                            myPref.dismiss()

                            Toast.makeText(
                                applicationContext,
                                "Fail" + t.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                }
            })
            // Both links open their screens on top of this one without finishing it, so back
            // returns to the login form.
            findViewById<TextView>(R.id.txt_fpwd).setOnClickListener {
                val i = Intent(this, ForgotPasswordActivity::class.java)
                startActivity(i)
            }
            findViewById<TextView>(R.id.txt_registor).setOnClickListener {
                val i = Intent(this, RegisterActivity::class.java)
                startActivity(i)
            }
            // The back arrow acts like the system back button.
            findViewById<ImageView>(R.id.r_back).setOnClickListener {
                onBackPressed()
            }
        } else {
            // A stored user skips the form and goes on to the dashboard.
            startActivity(Intent(this, DashboardActivity::class.java))
            // Finishing removes this screen from the stack, so back from the dashboard does not
            // reopen the form.
            finish()
        }
    }
}
