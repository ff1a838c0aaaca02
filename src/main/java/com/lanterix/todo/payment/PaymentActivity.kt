/*
 * Shows the premium features and three purchase options, and runs purchases through the Play
 * Billing client. On creation the activity connects, records in Prefs whether any in-app or
 * subscription purchase is in the purchased state, then fetches product details asynchronously.
 * Those details fill the three price items and the products list that taps read from. A purchase
 * result shows a toast on error, and each purchased, unacknowledged purchase is acknowledged
 * before hasPay is set.
 */
package com.lanterix.todo.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.locale

class PaymentActivity: HAppCompatActivity(),PurchasesUpdatedListener,View.OnClickListener {

    companion object {
        /**
         * Returns true when Prefs already records a payment; otherwise it opens this activity for
         * a result with requestCode and returns false, so the caller can hold back the premium
         * action.
         */
        fun checkHasPay(context: AppCompatActivity,requestCode:Int = 50):Boolean
        {
            if(Prefs.instance.hasPay)
            {
                return true
            }
            else
            {
                context.startActivityForResult(Intent(context,PaymentActivity::class.java),requestCode)
                return false
            }
        }
    }
    private lateinit var billingClient: BillingClient
    /**
     * Filled by the query callbacks as product details arrive; onClick finds a product here by its
     * SKU, so a tap before the details arrive does nothing.
     */
    private var products = mutableListOf<SkuDetails>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment)
        findViewById<BarView>(R.id.barview).listener = object : BarView.BarViewListener {
            override fun exit() {
                finish()
            }

            override fun setting() {}
        }
        // The client must be connected before any query or purchase; only a successful setup leads
        // to info, and the disconnect callback only logs.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this).build()
        billingClient.startConnection(object: BillingClientStateListener{
            override fun onBillingServiceDisconnected() {
                println("on billing service disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                if (billingResult != null) {
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                        // A purchase of either type in the purchased state counts; pending or
                        // other states leave the flag false.
                        var hasSubscription = false
                        val inappPurchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                        val inappPurchaseList = inappPurchaseResult.purchasesList
                        inappPurchaseList.forEach {
                            println("purchase id: ${it.sku} ${it.originalJson}")
                            if(it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                hasSubscription = true
                            }
                        }
                        val subsPurchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                        val subsPurchaseList = subsPurchaseResult.purchasesList
                        subsPurchaseList.forEach {
                            println("purchase id: ${it.sku} ${it.originalJson}")
                            if(it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                hasSubscription = true
                            }
                        }
                        // Overwrites the stored flag with this query's result, so it can go from
                        // true to false as well.
                        Prefs.instance.hasPay = hasSubscription

                        info()
                    }
                }
            }

        })

        val listView = findViewById<ListView>(R.id.listView)

        // A fixed list of premium features, independent of billing state.
        listView.adapter = PaymentAdapter(this)

        findViewById<PriceItem>(R.id.pi1).setOnClickListener(this)
        findViewById<PriceItem>(R.id.pi2).setOnClickListener(this)
        findViewById<PriceItem>(R.id.pi3).setOnClickListener(this)
        findViewById<TextView>(R.id.appName).text = R.string.app_name.locale()+" Premium"
    }

    /**
     * Each price item maps to a fixed SKU; if that SKU's details have not been loaded yet, the tap
     * is ignored.
     */
    override fun onClick(v: View?) {
        when(v?.id)
        {
            R.id.pi1->{
                //pay forever
                products.firstOrNull { it.sku == "pay_forever" }?.let {
                    pay(it)
                }
            }
            R.id.pi2->{
                //pay month
                products.firstOrNull { it.sku == "pay_month" }?.let {
                    pay(it)
                }
            }
            R.id.pi3->{
                //pay year
                products.firstOrNull { it.sku == "pay_yearly" }?.let {
                    pay(it)
                }
            }
        }
    }
    /**
     * The one-time product and the two subscriptions need separate queries because each params
     * object carries a single SKU type.
     */
    fun info()
    {
        val prodId = mutableListOf("pay_forever")
        val firstParams = SkuDetailsParams.newBuilder().apply {
            setSkusList(prodId).setType(BillingClient.SkuType.INAPP)
        }.build()
        query(firstParams)
        val secParams = SkuDetailsParams.newBuilder().apply{
            setSkusList(mutableListOf("pay_month","pay_yearly")).setType(BillingClient.SkuType.SUBS)
        }.build()
        query(secParams)
    }
    fun query(params:SkuDetailsParams)
    {
        // Results arrive asynchronously; each returned detail updates its matching price item and
        // is appended to products, where onClick takes the first entry with a given SKU.
        billingClient.querySkuDetailsAsync(params,object :SkuDetailsResponseListener{
            override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
                // A null list skips everything, so the price items stay unchanged.
                list?.forEach {
                    println("des: ${it.description}, ${it.price}")
                    when(it.sku) {
                        "pay_forever"->{
                            val item = findViewById<PriceItem>(R.id.pi1)
                            item.desLab.text = it.description
                            item.priceLab.text = it.price
                        }
                        "pay_month"->{
                            val item = findViewById<PriceItem>(R.id.pi2)
                            item.desLab.text = it.description
                            item.priceLab.text = it.price
                            println("pay month period: ${it.subscriptionPeriod} ${it.freeTrialPeriod}")
                        }
                        "pay_yearly"->{
                            val item = findViewById<PriceItem>(R.id.pi3)
                            item.desLab.text = it.description
                            item.priceLab.text = it.price
                            println("pay yearly period: ${it.subscriptionPeriod} ${it.freeTrialPeriod}")
                        }
                    }
                    products.add(it)
                }
            }

        })
    }
    private fun pay(detail:SkuDetails)
    {
        // Opens the purchase screen for the chosen product; the outcome arrives in
        // onPurchasesUpdated.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().apply {
            setSkuDetails(detail)
        }.build())
    }
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
       // Maps each response code to a toast message; OK maps to null, so ?.let shows nothing on
       // success, while USER_CANCELED, for example, shows User Canceled.
       when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->"Service Timeout"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->"Feature Not Supported"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "Service Disconnected"
            BillingClient.BillingResponseCode.OK -> null
            BillingClient.BillingResponseCode.USER_CANCELED -> "User Canceled"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "Service Unavailable"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Billing Unavailable"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Item Unavailable"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "Developer Error"
            BillingClient.BillingResponseCode.ERROR -> "Fatal Error"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "Item Already Owned"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "Item Not Owned"
           else -> "Unknown Error"
        }?.let {
            Toast.makeText(this,it,Toast.LENGTH_SHORT).show()
        }
            // Purchases are processed whatever the response code was, and a null list is skipped.
            purchases?.forEach {
                handlePurchase(it)
            }

    }
    /**
     * Handles only a purchase that is in the purchased state and not yet acknowledged: it is
     * acknowledged, and hasPay is set and a success toast shown only when the acknowledgement
     * returns OK; purchases already acknowledged are left to the check made at connection.
     */
    private fun handlePurchase(purchase: Purchase) {
            println("puschase: ${purchase.developerPayload}")
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            if(!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                        if(result.responseCode == BillingClient.BillingResponseCode.OK) {
                            Prefs.instance.hasPay = true
                            Toast.makeText(this@PaymentActivity,"Payment Success",Toast.LENGTH_SHORT).show()
                        }
                        println("responseCode: ${result.responseCode} ")
                    }
                })
            }
        }
    }
}
