/*
 * Drives the settings screen, with its state taken again on each onStart. The user counts as
 * logged in only when both "UUID" and "ID" in the private "USER_DATA" preferences are non-empty.
 * That check decides whether the account rows show and whether the action label reads "Login" or
 * "Logout". onStart then sets click handlers on the inflated view: logout, change password, edit
 * profile, more apps, feedback email, rating and sharing. Because every handler is looked up
 * through view, onStart depends on onCreateView having inflated the layout first.
 */
package com.evlelor.layouts.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.evlelor.layouts.R
import com.evlelor.layouts.activity.ChangePasswordActivity
import com.evlelor.layouts.activity.EditProfileActivity
import com.evlelor.layouts.activity.LoginActivity

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [Settings.newInstance] factory method to
 * create an instance of this fragment.
 */
class Settings : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The same file name and mode must be used wherever the login data is written, or these
        // reads find nothing.
        val sharedPreferences = requireActivity()?.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // A missing key yields the "" default, so a user who has never logged in takes the
        // logged-out branch below.
        val uuid = sharedPreferences?.getString("UUID", "")
        val id = sharedPreferences?.getString("ID", "")

        // Logged out: offer login and hide the account options
        if (id == "" || uuid == "") {
            view!!.findViewById<TextView>(R.id.txt_s_logout).text = "Login"
            view!!.findViewById<LinearLayout>(R.id.lin_edtPro).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.lin_chPwd).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.rela_chPwd).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.rela_edtPro).visibility = View.GONE
        } else {
            // Logged in, also after a logout on this same view: offer logout and show them again
            view!!.findViewById<TextView>(R.id.txt_s_logout).text = "Logout"
            view!!.findViewById<LinearLayout>(R.id.lin_edtPro).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.lin_chPwd).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.rela_chPwd).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.rela_edtPro).visibility = View.VISIBLE
        }
        // clear() drops every key in USER_DATA, not just the two checked above. commit() writes to
        // disk before the login screen starts. Only the label changes here; the account rows stay
        // as they are until the next onStart runs the check again.
        view!!.findViewById<TextView>(R.id.txt_s_logout).setOnClickListener {
            sharedPreferences?.edit()?.clear()?.commit()
            startActivity(Intent(requireActivity(), LoginActivity::class.java))
            view!!.findViewById<TextView>(R.id.txt_s_logout).text = "Login"
        }


        view!!.findViewById<TextView>(R.id.txt_s_changepwd).setOnClickListener {
            startActivity(
                Intent(
                    requireActivity(),
                    ChangePasswordActivity::class.java
                )
            )
        }

        view!!.findViewById<TextView>(R.id.txt_s_edtpro).setOnClickListener {
            startActivity(Intent(requireActivity(), EditProfileActivity::class.java))
        }
        // Opens the developer page with whatever app handles web links, and no fallback is set up
        // if none does.
        view!!.findViewById<TextView>(R.id.txt_s_more).setOnClickListener {
            val url =
                "https://play.google.com/store/apps/developer?id=" + "Example+Developer"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
        view!!.findViewById<TextView>(R.id.txt_s_contact).setOnClickListener {
            sendFeedbackEmail()
        }
        view!!.findViewById<TextView>(R.id.txt_s_rate).setOnClickListener {
            // The market scheme is handled by the store app when it is installed.
            val uri = Uri.parse("market://details?id=com.evlelor.layouts")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as a separate task, so leaving it comes back to this app.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            // With no app for the market scheme, startActivity throws ActivityNotFoundException
            // and the same details page is opened as a web link instead.
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.evlelor.layouts")))
            }
        }
        view!!.findViewById<TextView>(R.id.txt_shareApp).setOnClickListener {
            try {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                var shareMessage = "${getString(R.string.app_name)} \n Let me recommend you this application\n\n"
                // trimIndent drops the blank first and last lines. Because the link line has no
                // indent, the common indent is zero and no leading spaces are removed from the
                // other lines.
                shareMessage = "\n            ${shareMessage}https://play.google.com/store/apps/details?id=com.evlelor.layouts\n            ".trimIndent()
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                // The chooser gets an empty title, and any failure while building or launching the
                // share is swallowed by the empty catch.
                startActivity(Intent.createChooser(shareIntent, ""))
            } catch (e: Exception) {
            }
        }
    }
    /**
     * Opens an email app through a mailto URI with the app name as subject, and shows a toast
     * instead when no app can handle it.
     */
    private fun sendFeedbackEmail() {
        val intent = Intent(Intent.ACTION_VIEW)
        val data = Uri.parse(
            "mailto:" + "feedback@mail.example"
        )

        intent.data = data
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))

        try {
            startActivity(intent)
        } catch (e:ActivityNotFoundException) {
            Toast.makeText(context, "There is no email client installed.",
                Toast.LENGTH_SHORT).show()

        }
    }
    /**
     * Returns true only when getPackageInfo finds the package; a NameNotFoundException maps to
     * false.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment Settings.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Settings().apply {
                // The bundle survives fragment recreation and is read back into param1 and param2
                // in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
