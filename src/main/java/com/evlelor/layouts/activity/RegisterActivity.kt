/*
 * Collects an email, a password and a confirmation, marking the first invalid field with an inline
 * EditText error. When all three pass, it sends the email and password through
 * ApiInterface.doRegister as a queued Retrofit call. MyPref's indicator is shown while the request
 * is out, and each callback path dismisses it. A status of 1 stores the returned id and uuid under
 * ID and UUID in the USER_DATA preferences, which LoginActivity reads to skip its form, then opens
 * DashboardActivity and finishes. Other statuses toast the server message, and bodiless or failed
 * requests toast the error text.
 */
package com.evlelor.layouts.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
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

class RegisterActivity : AppCompatActivity() {
     /**
      * Assigned in onCreate before the submit listener exists, so the callbacks can rely on it.
      */
     lateinit var myPref: MyPref
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        myPref = MyPref(this)

        ApplicationLocale.setApplicationLocale(this)
        // This is the same preferences file and key pair that LoginActivity checks at startup.
        val sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        findViewById<Button>(R.id.btn_r_submit).setOnClickListener(View.OnClickListener {
            // Only the first failing field gets an error; each click re-checks from the top, so
            // fixing one field reveals the next problem.
            if (findViewById<EditText>(R.id.edt_r_uname).text.length == 0) {
                findViewById<EditText>(R.id.edt_r_uname).error = "Email Address is Required"
            } else if (findViewById<EditText>(R.id.edt_r_pwd).text.length == 0) {
                findViewById<EditText>(R.id.edt_r_pwd).error = "Please Enter Password"
            } else if (findViewById<EditText>(R.id.edt_r_pwd).text.length < 8) {
                findViewById<EditText>(R.id.edt_r_pwd).error = " More Then 8 Chars"
            } else if (findViewById<EditText>(R.id.edt_r_conname).text.length == 0) {
                findViewById<EditText>(R.id.edt_r_conname).error = "Please Enter Confirm Password"
            } else if (findViewById<EditText>(R.id.edt_r_pwd).text.toString() != findViewById<EditText>(R.id.edt_r_conname).text.toString()) {
                findViewById<EditText>(R.id.edt_r_conname).error = "Same As Above"
            } else {
                if (!(findViewById<EditText>(R.id.edt_r_uname).text.length > 0
                            && findViewById<EditText>(R.id.edt_r_pwd).text.length > 0
                            && findViewById<EditText>(R.id.edt_r_pwd).text.length >= 8
                            && findViewById<EditText>(R.id.edt_r_pwd).text.toString() == findViewById<EditText>(R.id.edt_r_conname).text.toString())) {
                    return@OnClickListener
                }

                myPref.show()
                val apiService = ApiClient.getClient()!!.create(
                    ApiInterface::class.java
                )
                val call = apiService.doRegister(
                    findViewById<EditText>(R.id.edt_r_uname).text,
                    findViewById<EditText>(R.id.edt_r_pwd).text
                )

                // The call is asserted non-null, so a null from doRegister throws here instead of
                // reaching either callback.
                call!!.enqueue(object : Callback<Register> {
                    override fun onResponse(call: Call<Register>, response: Response<Register>) {
                        // Exceptions inside this block are caught and discarded without logging,
                        // so a failure after the dismiss leaves the screen unchanged.
                        try {
                            // Dismissed before the body is read, so the dialog closes on every
                            // answer.
                            myPref.dismiss()
                            // An error status has no body; it is shown like a failed request.
                            if (response.body() == null) return onFailure(call, HttpException(response))
                            // Only status 1 is success; any other status shows the server's
                            // message and keeps the form open for another try.
                            if (response.body()!!.status == 1) {
                                val toast = Toast.makeText(
                                    applicationContext,
                                    "Register Successful",
                                    Toast.LENGTH_LONG
                                )
                                toast.show()

                                // The id and uuid are committed synchronously before the dashboard
                                // opens, so the next app start skips the login form.
                                val editor = sp.edit()
                                editor.putString("ID",response.body()!!.id)
                                editor.putString("UUID",response.body()!!.uuid)
                                editor.commit()

                                val i = Intent(applicationContext, DashboardActivity::class.java)
                                startActivity(i)
                                // Finishing drops the registration screen, so back from the
                                // dashboard does not return to it.
                                finish()
                            } else {
                                val toast = Toast.makeText(
                                    this@RegisterActivity,
                                    "" + response.body()!!.message,
                                    Toast.LENGTH_SHORT
                                )
                                toast.show()
                            }
                        } catch (ignored: Exception) {

                        }

                    }

                    // This runs for transport errors and, via onResponse, for bodiless responses.
                    // The toast reads Fail joined directly to the throwable's message, e.g.
                    // Failtimeout.
                    override fun onFailure(call: Call<Register>, t: Throwable) {
                        myPref.dismiss()
                        val toast = Toast.makeText(
                            this@RegisterActivity,
                            "Fail" + t.message,
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                })
            }
        })
        // The back arrow closes this screen and returns to whatever opened it.
        findViewById<ImageView>(R.id.r_back).setOnClickListener {
            finish()
        }
        // Unlike the back arrow, this starts a new LoginActivity before finishing, so a fresh
        // login screen is pushed even when one opened this screen.
        findViewById<TextView>(R.id.lin_reg).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
