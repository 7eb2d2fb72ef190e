/*
 * Asks the server to start a password reset for an email address. The submit button shows a toast
 * when the field is empty. Otherwise it shows the progress dialog, enqueues doForgot, and handles
 * the reply in the callback. Status 1 shows the server message and replaces this screen with
 * LoginActivity, while any other status shows the message and stays on this screen. A reply
 * without a body and a network failure both end in onFailure, which shows "Fail" followed by the
 * error text.
 */
package com.evlelor.layouts.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.evlelor.layouts.R
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.Register
import com.evlelor.layouts.utils.ApplicationLocale
import com.evlelor.layouts.utils.MyPref

import kotlinx.android.synthetic.main.activity_forgot_password.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

class ForgotPasswordActivity : AppCompatActivity() {

    lateinit var myPref: MyPref

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        ApplicationLocale.setApplicationLocale(this)

        myPref = MyPref(this)

        btn_fsubmit.setOnClickListener {

            // Only an empty field is rejected here. The address is not otherwise checked before it
            // is sent.
            if (edt_email.text.isEmpty()) {
                Toast.makeText(this,"Enter Email Address",Toast.LENGTH_LONG).show()
            } else if (edt_email.text.isNotEmpty()){
                myPref.show()
                val retrofit: Retrofit? = ApiClient.getClient()
                val apiInterface: ApiInterface = retrofit!!.create(ApiInterface::class.java)
                val forgot = apiInterface.doForgot(edt_email.text.toString())

                forgot.enqueue(object : Callback<Register> {
                    override fun onResponse(call: Call<Register>, response: Response<Register>) {
                        // Dismissed before any branch, so every outcome closes the dialog. A
                        // forwarded onFailure calls dismiss a second time.
                        myPref.dismiss()
                        // An error status has no body; it is shown like a failed request.
                        if (response.body() == null) return onFailure(call, HttpException(response))
                        Log.d("forgot_response",response.body().toString())
                        if (response.body()!!.status == 1) {
                            Toast.makeText(applicationContext,response.body()!!.message,Toast.LENGTH_LONG).show()
                            Log.d("forgot_id",response.body()!!.id.toString())
                            // finish() follows startActivity so that pressing Back from the login
                            // screen does not return here.
                            val LoginIntent = Intent(applicationContext, LoginActivity::class.java)
                            startActivity(LoginIntent)
                            finish()
                        } else {
                            // The empty string prefix makes a null message print as "null" instead
                            // of failing.
                            Toast.makeText(applicationContext,""+response.body()!!.message,Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(call: Call<Register>, t: Throwable) {
                        myPref.dismiss()
                        Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }

        // Closes the screen without sending a request.
        r_back.setOnClickListener {
            finish()
        }
    }
}
