/*
 * Launches a UPI payment through an installed UPI app and, when the app reports success, registers
 * the subscription with the backend. onCreate reads the plan details from the launching intent and
 * calls payUsingUpi, which starts a chooser with request code 200. onActivityResult reduces every
 * outcome to a one-element list, holding either the app's "response" string or the marker
 * "nothing", and hands it to upiPaymentDataOperation. That method parses the response and calls
 * PayGPayment only on success. Every outcome of the parse finishes the activity, with the success
 * path doing so once the server responds, and the fields set in onCreate feed both steps.
 */
package com.prilelin.allrounder.Pay

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.prilelin.allrounder.Provider.PrefManager
import com.prilelin.allrounder.R
import com.prilelin.allrounder.api.Webservices
import com.prilelin.allrounder.entity.ApiResponse
import com.prilelin.allrounder.ui.activities.FinishActivity
import es.dmoral.toasty.Toasty
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UPIPaymentActivity : AppCompatActivity() {
    var plan = 0
    var user_id = ""
    lateinit var prf: PrefManager

    private var upi_id = ""
    private var youtube_link = ""
    /**
     * Written only when a Status pair is parsed, so a response without one leaves the previous
     * value, which is "" on first use.
     */
    var status = ""
    var price = ""

    companion object {
        /**
         * Reports a network as usable only when an active network exists and is connected and
         * available.
         */
        fun isConnectionAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = connectivityManager.activeNetworkInfo
            return netInfo != null && netInfo.isConnected && netInfo.isConnectedOrConnecting
                    && netInfo.isAvailable
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upipayment)
        prf = PrefManager(applicationContext)

        val name = intent.getStringExtra("name")
        // toString turns a missing extra into the text "null" instead of a null value, and the
        // same holds for upi_id, youtube_link and user_id.
        price = intent.getStringExtra("price").toString()
        plan = intent.getIntExtra("plan", 0)
        upi_id = intent.getStringExtra("upi_id").toString()
        youtube_link = intent.getStringExtra("youtube_link").toString()
        user_id = intent.getStringExtra("user_id").toString()
        Log.d("TAG", "onCreate: checkUPIError: "+user_id)
        val note = "Pay for $name subscription"
        if (name != null && price != null) {
            payUsingUpi(price, upi_id, "All Rounder", note)
        } else {
            Toasty.error(applicationContext, "Something went wrong... Try again after sometime!").show()
        }
    }

    fun payUsingUpi(amount: String, upiId: String, name: String, note: String) {
        // The query carries the payee (pa), display name (pn), note (tn) and amount (am, taken
        // from the price field), fixed to INR. The reference tr is a fixed prefix followed by
        // user_id.
        val uri = Uri.parse("upi://pay").buildUpon().appendQueryParameter("pa", upiId)
            .appendQueryParameter("pn", name)
            .appendQueryParameter("tn", note)
            .appendQueryParameter("am", price)
            .appendQueryParameter("cu", "INR")
            .appendQueryParameter("tr", "25584584$user_id")
                .build()
        val upiPayIntent = Intent(Intent.ACTION_VIEW)
        upiPayIntent.data = uri

        // Will always show a dialog to user to choose an app
        val chooser = Intent.createChooser(upiPayIntent, "Pay with")

        // check if intent resolves
        if (null != chooser.resolveActivity(packageManager)) {
            // The result comes back to onActivityResult under request code 200.
            startActivityForResult(chooser, 200)
        } else {
            Toast.makeText(this, "No UPI app found, please install one to continue", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // RESULT_OK and result code 11 are both treated as a returned response, and any other
            // code is handled as a user cancel.
            200 -> if (RESULT_OK == resultCode || resultCode == 11) {
                Log.d("TAG", "onResponse: checkUPIError 6 "+data)
                // With no returned data, "nothing" is passed so the parser finds no key=value pair
                // and takes the cancelled path.
                if (data==null) {
                    Log.d("UPI", "onActivityResult: check12121 11 Return data is null")
                    Log.d("TAG", "onResponse: checkUPIError 8")
                    Toasty.error(applicationContext, "Something went wrong!\nTry again after sometime.", Toast.LENGTH_LONG).show()
                    val dataList = ArrayList<String?>()
                    dataList.add("nothing")
                    upiPaymentDataOperation(dataList)
                }else{
                    // The UPI app's reply is read from the "response" extra as an
                    // ampersand-separated list of key=value pairs.
                    val trxt = data.getStringExtra("response")
                    Log.d("UPI", "onActivityResult: check12121 $trxt")

                    Log.d("TAG", "onResponse: checkUPIError 7 "+trxt+" \n "+data)
                    if(trxt==null){
                        Log.d("TAG", "onResponse: checkUPIError 11 "+trxt+" \n "+data)
                        Toasty.error(applicationContext, "Payment cancelled by user.", Toast.LENGTH_SHORT).show()
                        val dataList = ArrayList<String?>()
                        dataList.add("nothing")
                        upiPaymentDataOperation(dataList)
                    }else{
                        Log.d("TAG", "onResponse: checkUPIError 12 "+trxt+" \n "+data)
                        val dataList = ArrayList<String?>()
                        dataList.add(trxt)
                        upiPaymentDataOperation(dataList)
                    }
                }
            } else {
                Log.d("TAG", "onResponse: checkUPIError 9")
                Log.d("UPI", "onActivityResult: check12121 22 Return data is null")
                Toasty.error(applicationContext, "Payment cancelled by user.", Toast.LENGTH_SHORT).show()
                val dataList = ArrayList<String?>()
                dataList.add("nothing")
                upiPaymentDataOperation(dataList)
            }
        }
    }

    /**
     * Only the first element of data is read. The approval reference, transaction id and cancel
     * marker are local to one call, while status lives in the field.
     */
    private fun upiPaymentDataOperation(data: ArrayList<String?>) {
        var approvalRefNo: String?=""
        var txnId: String?=""
        var paymentCancel:String?=""
        Log.d("TAG", "upiPaymentDataOperation: checkGPayError: "+data)
        // With no network the response is not parsed at all, and the activity finishes after a
        // toast.
        if (isConnectionAvailable(this@UPIPaymentActivity)) {
            var str = data[0]
            if(str==null) str = "discard"
            // Trailing empty pieces are dropped. For example,
            // "txnId=T1&Status=SUCCESS&ApprovalRefNo=R9" gives three pairs that set txnId to T1,
            // status to "success" and approvalRefNo to R9.
            val response = str.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in response.indices) {
                val equalStr = response[i].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A piece without a value, such as "nothing" or "discard", marks the payment as
                // cancelled. The marker stays set even if other pieces parse.
                if (equalStr.size >= 2) {
                    if (equalStr[0].toLowerCase() == "txnId".toLowerCase()) {
                        txnId = equalStr[1]
                    }
                    if (equalStr[0].toLowerCase() == "Status".toLowerCase()) {
                        // The status value is lowercased, so SUCCESS and Success both match the
                        // check below, while the key comparison ignores case as well.
                        status = equalStr[1].toLowerCase()
                    } else if (equalStr[0].toLowerCase() == "ApprovalRefNo".toLowerCase()) {
                        approvalRefNo = equalStr[1]
                    }
                }else {
                    paymentCancel = "Payment cancelled by user."
                }
            }
            // A success status takes priority over the cancel marker. A non-success status without
            // the marker falls through to the failure toast.
            if (status == "success") {
                //Code to handle successful transaction here.
                if(approvalRefNo==""||approvalRefNo==null) {
                    if(txnId==""||txnId==null)approvalRefNo="25584584-$user_id"
                    else approvalRefNo=txnId
                }
                // user_id must parse as an Int at this point, and plan is the value taken from the
                // intent extra in onCreate.
                Webservices.getClient().PayGPayment(user_id.toInt(),plan,approvalRefNo,"UPI")
                        .enqueue(object : Callback<ApiResponse?> {
                            override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
                                Log.d("TAG", "onResponse: checkUPIError 1")
                                if (response.isSuccessful) {
                                    Log.d("TAG", "onResponse: checkUPIError 2")
                                    // Code 200 in the body means the subscription was accepted.
                                    // FinishActivity then gets the server message and the
                                    // NEW_SUBSCRIBE_ENABLED flag.
                                    if (response.body()?.code != null && response.body()?.code == 200) {
                                        Log.d("TAG", "onResponse: checkUPIError 3")
                                        val intent = Intent(applicationContext, FinishActivity::class.java)
                                        intent.putExtra("title", response.body()!!.message)
                                        intent.putExtra("NEW_SUBSCRIBE_ENABLED", "TRUE")
                                        startActivity(intent)
                                        finish()
                                        // The flag is also kept in preferences, so it outlives
                                        // this activity and the intent extra.
                                        prf.setString("NEW_SUBSCRIBE_ENABLED","TRUE")
                                    } else {
                                        Log.d("TAG", "onResponse: checkUPIError 4")
                                        // Any other body code still opens FinishActivity with the
                                        // server message, but without the subscription flag.
                                        val intent = Intent(applicationContext, FinishActivity::class.java)
                                        intent.putExtra("title", response.body()!!.message)
                                        startActivity(intent)
                                        finish()
                                    }
                                } else {
                                    // An unsuccessful HTTP response shows the operation_canceller
                                    // string and closes the activity without opening
                                    // FinishActivity.
                                    Log.d("TAG", "onResponse: checkUPIError 5")
                                    Toasty.error(applicationContext, resources.getString(R.string.operation_canceller), Toast.LENGTH_SHORT).show()
                                    finish()
                                }
                            }

                            override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
                                Log.d("TAG", "onFailure: checkUPIError ")
                                // The throwable's message is shown directly, so it must be
                                // non-null here.
                                Toasty.error(applicationContext, t.message!!, Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        })
            } else if ("Payment cancelled by user." == paymentCancel) {
                Toast.makeText(this, "Payment cancelled by user.", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, "Transaction failed.Please try again", Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            Toast.makeText(this, "Internet connection is not available. Please check and try again", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

}
