/*
 * Runs a shop screen that sells three features and a bundle of them through Google Play Billing.
 * On creation it binds the views, reads the stored ownership flags and connects the billing
 * client. Once connected, BillingStateListener queries product details, and
 * handleProductDetailsResult fills products. From products, computePricesAndSelection fills
 * four-slot price, id and description arrays indexed by Acquisto ordinal. Buying runs from
 * startPurchase to launchPurchaseFlow; the purchases listener acknowledges each purchase, then
 * processPurchase maps its product ids to set...Purchased calls that persist a signed id and
 * refresh both screens, and restoring replays owned purchases through the same mapping.
 */
package com.nortevo.maven

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import util.createSignedId
import util.isIdVerified

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import java.lang.ref.WeakReference
import java.text.DecimalFormat

/**
 * Acts as the click listener for every clickable view bound in bindViews, and onClick dispatches
 * on view id. Purchase state lives in the Boolean flags below and in SharedPreferences. The
 * billing client is created in initBilling and ended in onDestroy.
 */
class ShopActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var billingClient: BillingClient
    private lateinit var preferences: SharedPreferences
    private lateinit var agreePreferences: SharedPreferences

    /**
     * Ownership flags for the three features. loadPurchaseFlags gives them their starting values;
     * after that only the set...Purchased methods change them, and always to true.
     */
    private var copilotPurchased = false
    private var vrPurchased = false
    private var waypointPurchased = false
    /**
     * Derived in refreshPurchaseState as the AND of the three feature flags and never read from
     * storage.
     */
    private var allPurchased = false
    /**
     * The lite flags pick the lite variant of an upgrade package in computePricesAndSelection.
     * Setting one also sets the matching full flag, because each lite setter calls the full
     * setter.
     */
    private var copilotLitePurchased = false
    private var vrLitePurchased = false

    /**
     * The ordinals (COPILOT 0, VR 1, WAYPOINT 2, ALL 3) index prices, productIds and descriptions.
     * This order must stay in step with productIdListIndexed in computePricesAndSelection and with
     * slot 3 for the bundle.
     */
    enum class Acquisto {
        COPILOT,
        VR,
        WAYPOINT,
        ALL
    }

    private val TAG = "ShopActivity"
    /**
     * The item that the detail panel or a direct buy button refers to, null until one is chosen.
     * startPurchase and notifyPurchaseInProgress branch on it.
     */
    private var selectedAcquisto: Acquisto? = null

    //dati del prodotto
    private var totalPrice = ""
    /**
     * Euro-prefixed sum of the separately sold missing features, drawn with a strikethrough in
     * allSumLabel.
     */
    private var strikethroughPrice = ""
    /**
     * Text built from the discount_format or no_discount string by computePricesAndSelection and
     * shown next to the bundle price.
     */
    private var discountLabel = ""
    /**
     * Description of the selected bundle product, or empty when no bundle applies; showAllPurchase
     * puts it in the panel.
     */
    private var itemDescription = ""
    //container for product list
    private val products = mutableListOf<ProductDetails>()
    // Handler per la riconnessione
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Current back-off for billing reconnection. scheduleReconnect doubles it after each use up to
     * 60000 ms, giving 1000, 2000, 4000, 8000, 16000, 32000, then 60000. Within this class it is
     * only ever raised.
     */
    private var retryDelayMs = 1000 // Delay iniziale di 1 secondo

    //donot remove all elements initialized
    private var prices = Array(4) { "" }
    /**
     * Slots 0 to 2 hold the single features in Acquisto order, and slot 3 holds the bundle chosen
     * for the missing features. An empty string means the product was not found in products. Code
     * indexes these arrays by ordinal, so all four slots must exist.
     */
    private var productIds = Array(4) { "" }
    private var descriptions = Array(4) { "" }

    //view objects
    private lateinit var shopView:View
    /**
     * inAppPurchaseView is the detail panel and shopView the list; they are shown alternately. The
     * show... methods swap to the panel and hidePurchaseView swaps back.
     */
    private lateinit var inAppPurchaseView: View
    private lateinit var btnCopilotPurchase: Button
    private lateinit var btnVRPurchase: Button
    private lateinit var btnWaypointPurchase: Button
    private lateinit var btnAllPurchase: Button
    private lateinit var restorePurchaseButton: Button
    private lateinit var inAppStateLabelLong: TextView
    /**
     * Its label also carries state: onBuyInAppClick compares the text with
     * you_have_already_bought_this_item, which notifyPurchaseInProgress sets when the selected
     * feature is owned.
     */
    private lateinit var buyInAppButton: Button

    private lateinit var sectionAllLayout: LinearLayout
    private lateinit var imageView: ImageView
    private lateinit var titleLabel: TextView
    private lateinit var descriptionLabel: TextView
    private lateinit var inAppCopilotStateLabel:TextView
    private lateinit var inAppWaypointStateLabel:TextView
    private lateinit var inAppVRStateLabel:TextView
    private lateinit var completePackageInfoButton: ImageButton
    /**
     * Bundle button on the list screen, visible while any feature is missing. onClick routes it to
     * a direct bundle purchase.
     */
    private lateinit var completePackageButton: Button

    private lateinit var allPercentLabel: TextView
    /**
     * Written by computePricesAndSelection with discountLabel and the struck-through sum of the
     * single items.
     */
    private lateinit var allSumLabel: TextView


    //billing callback
    private var productsCallback: ((BillingResult, List<ProductDetails>?) -> Unit)? = null
    private var billingListener:BillingClientStateListener? = null

    /**
     * Used as the positive-button handler of the restore dialog; which is ignored.
     */
    private fun dismissDialog(dialog: DialogInterface ,which: Int) {
        dialog.dismiss()
    }

    /**
     * Handles the panel's buy button. Ownership is judged from the button's label, so this check
     * only holds after notifyPurchaseInProgress has set that label for the current selection.
     * Otherwise the call falls through to startPurchase, which checks the flags again.
     */
    private fun onBuyInAppClick() {
        if (buyInAppButton.text == getString(R.string.you_have_already_bought_this_item)) {
            //launch and feedback
            buyInAppButton.performHapticFeedback(HapticFeedbackConstants.REJECT)
            runOnUiThread {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.you_already_own_this_item)
                builder.setTitle(R.string.info)

                // The empty handler still gives the dialog an OK button, and AlertDialog closes
                // itself when a button is tapped.
                builder.setPositiveButton(R.string.ok,{ _, _ ->
                })

                builder.setCancelable(true)

                builder.create().show()
            }
            return

        } else {
            startPurchase()
        }
    }

    /**
     * Buys the item in selectedAcquisto. The when sets acquistoPresente to true while the item can
     * still be bought: a single feature only while its flag is false, ALL or null always. The
     * method then looks up productIds[ordinal] in products and passes the first match to
     * launchPurchaseFlow.
     */
    private fun startPurchase() {

        var acquistoPresente = false
        when(selectedAcquisto){
            Acquisto.VR ->{
                acquistoPresente = !vrPurchased
            }
            Acquisto.WAYPOINT ->{
                acquistoPresente = !waypointPurchased
            }
            Acquisto.COPILOT ->{
                acquistoPresente = !copilotPurchased
            }
            else ->{
                acquistoPresente = true
            }
        }
        // An owned single feature gets a reject haptic and an info dialog, and no billing call is
        // made.
        if(!acquistoPresente) {
            //launch and feedback
            buyInAppButton.performHapticFeedback(HapticFeedbackConstants.REJECT)
            runOnUiThread {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.you_already_own_this_item)
                builder.setTitle(R.string.info)

                builder.setPositiveButton(R.string.ok,{ _, _ ->
                })

                builder.setCancelable(true)

                builder.create().show()
            }
            return
        }
        //launch and feedback
        buyInAppButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)


        // products stays empty until handleProductDetailsResult receives a non-empty result, so
        // before billing connects every purchase attempt ends in the error dialog.
        if (!products.isNullOrEmpty()) {
            Log.d(TAG,"product request size ${products.size}")

            // selectedAcquisto must be non-null here, since the !! throws otherwise. For ALL the
            // id comes from slot 3, for example maven_upgrade_copilot_to_all when only copilot is
            // owned. If that slot is empty, no product matches and the loop ends with no purchase
            // and no message.
            Log.d(TAG,"product cercato ${productIds[selectedAcquisto!!.ordinal]}")
            for (productDetails in products) {
                Log.d(TAG,"product request ${productDetails.getProductId()} -*- ${productDetails.getOneTimePurchaseOfferDetails()?.getFormattedPrice()}")
                if (productDetails.getProductId() == productIds[selectedAcquisto!!.ordinal]) {
                    Log.d(TAG,"product request acquisto")
                    launchPurchaseFlow(productDetails)
                    break
                }
            }
        } else {
            runOnUiThread {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.something_wrong_with_purchase)
                builder.setTitle(R.string.error)

                builder.setPositiveButton(R.string.ok,{ _, _ ->
                })

                builder.setCancelable(true)

                builder.create().show()
            }
            return
        }
    }

    /**
     * Only explains restoring. The actual query runs from the btnRestorePurchases tap in
     * restorePurchases.
     */
    private fun showRestoreDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.restore_purchase_explain)
        builder.setTitle(R.string.restore_purchase)

        builder.setPositiveButton(R.string.ok) { dialog, which ->
            dismissDialog(dialog, which)
        }


        builder.setCancelable(true) // Consente di chiudere il dialog toccando fuori
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Fills the detail panel for selectedAcquisto. A single feature shows enabled text and the
     * already-bought label when owned, and otherwise a try-first hint with its price from prices.
     * The bundle line always shows prices[3] with discountLabel. ALL shows the buildSummaryText
     * summary with a green tint instead of the neutral one. computePricesAndSelection must run
     * first, because these labels read prices and discountLabel.
     */
    private fun notifyPurchaseInProgress() {
        Log.d(TAG, " purchase in progress: " +selectedAcquisto)
        runOnUiThread {
            when (selectedAcquisto) {
                Acquisto.VR -> {
                    if (vrPurchased) {
                        inAppStateLabelLong.setText(R.string.the_function_is_enabled)
                        // onBuyInAppClick compares against this exact text to refuse a repeat
                        // purchase.
                        buyInAppButton.text = getString(R.string.you_have_already_bought_this_item)
                    } else {
                        inAppStateLabelLong.setText(R.string.we_recommend_that_you_try_the_feature_before_purchasing)
                        // Before product details arrive, prices holds empty strings, so the label
                        // shows only the action text and the trailing spaces.
                        buyInAppButton.text =
                            "${getString(R.string.ENABLE_VR_MODE_)}  ${prices[selectedAcquisto!!.ordinal]}"
                    }
                    completePackageButton.text =
                        getString(R.string.activate_all_feature) + "  ${prices[3]} (${discountLabel})"
                    buyInAppButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(
                            this,
                            R.color.neutroMaven
                        )
                    )
                }
                Acquisto.WAYPOINT -> {
                    if (waypointPurchased) {
                        inAppStateLabelLong.setText(R.string.the_function_is_enabled)
                        buyInAppButton.text = getString(R.string.you_have_already_bought_this_item)
                    } else {
                        inAppStateLabelLong.setText(R.string.we_recommend_that_you_try_the_feature_before_purchasing)
                        buyInAppButton.text =
                            "${getString(R.string.ENABLE_WAYPOINT_MODE_)}  ${prices[selectedAcquisto!!.ordinal]}"
                    }
                    completePackageButton.text =
                        getString(R.string.activate_all_feature) + "  ${prices[3]} (${discountLabel})"
                    buyInAppButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(
                            this,
                            R.color.neutroMaven
                        )
                    )
                }
                Acquisto.COPILOT -> {
                    if (copilotPurchased) {
                        inAppStateLabelLong.setText(R.string.the_function_is_enabled)
                        buyInAppButton.text = getString(R.string.you_have_already_bought_this_item)
                    } else {
                        inAppStateLabelLong.setText(R.string.we_recommend_that_you_try_the_feature_before_purchasing)
                        buyInAppButton.text =
                            "${getString(R.string.ENABLE_VIDEO_RECORDING_)}  ${prices[selectedAcquisto!!.ordinal]}"
                    }
                    completePackageButton.text =
                        getString(R.string.activate_all_feature) + "  ${prices[3]} (${discountLabel})"
                    buyInAppButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(
                            this,
                            R.color.neutroMaven
                        )
                    )
                }
                Acquisto.ALL -> {
                    // For ALL, the long label becomes the owned and missing feature summary
                    // instead of a status message.
                    inAppStateLabelLong.setText(buildSummaryText())
                    buyInAppButton.text =
                        "${getString(R.string.activate_all_feature)}  ${prices[selectedAcquisto!!.ordinal]}"
                    buyInAppButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(
                            this,
                            R.color.verdeMaven
                        )
                    )
                }
                // Reached when details arrive before any item is chosen, for example from
                // handleProductDetailsResult.
                null -> {
                    Log.d(TAG, "No purchase in progress.")
                }
            }
        }
    }

    /**
     * Section taps only open the detail panel for their item, while the btn...Purchase buttons set
     * selectedAcquisto and buy directly. completePackageInfoButton and sectionAll both open the
     * bundle panel. btnAllPurchase and compleataAcquistiButton both buy the bundle. A null view or
     * an unknown id does nothing.
     */
    override fun onClick(p0: View?) {
        when(p0?.id){
            R.id.sectionWaypoint -> {
                buyInAppButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                showWaypointPurchase()
            }
            R.id.sectionCopilot -> {
                buyInAppButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                showCopilotPurchase()
            }
            R.id.sectionVR -> {
                buyInAppButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                showVrPurchase()
            }
            R.id.completePackageInfoButton, R.id.sectionAll -> {
                buyInAppButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                showAllPurchase()
            }
            R.id.btnCloseShop -> {
                finish()
            }
            R.id.btnCloseInApp -> {
                runOnUiThread {
                    hidePurchaseView()
                }
            }
            R.id.acquistaFunzioneButton -> {
                onBuyInAppClick()
            }
            R.id.btnRestorePurchases -> {
                restorePurchases()
            }
            R.id.sectionRestore -> {
                buyInAppButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                showRestoreDialog()
            }
            R.id.btnVRPurchase -> {
                selectedAcquisto =Acquisto.VR
                startPurchase()
            }
            R.id.btnAllPurchase ,R.id.compleataAcquistiButton -> {
                selectedAcquisto =Acquisto.ALL
                startPurchase()
            }
            R.id.btnWaypointPurchase -> {
                selectedAcquisto = Acquisto.WAYPOINT
                startPurchase()
            }
            R.id.btnCopilotPurchase -> {
                selectedAcquisto = Acquisto.COPILOT
                startPurchase()
            }
        }
    }

    /**
     * Order matters here. Views must be bound before refreshPurchaseState writes to them, and
     * flags must be loaded before the refresh so labels reflect stored ownership. Billing starts
     * last. At this point products is empty, so price labels stay blank until details arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        // Rendi la finestra "immersiva" e nasconde le barre di sistema
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and later hide the system bars through WindowInsetsController and let a swipe
            // show them briefly. Older versions use the sticky immersive flags below.
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars())
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        bindViews()

        preferences = getSharedPreferences("mavenPreferences", MODE_PRIVATE)
        agreePreferences = getSharedPreferences("mavenPreferencesAgree",MODE_PRIVATE)
        loadPurchaseFlags(this)
        refreshPurchaseState()
        initBilling()
    }

    /**
     * Looks up every view and registers this activity as their listener. The three feature state
     * labels are found inside shopView rather than the whole layout. This must run before any
     * method that touches the lateinit views, or those throw UninitializedPropertyAccessException.
     */
    private fun bindViews() {
        shopView = findViewById(R.id.functionShopContainer)
        inAppPurchaseView = findViewById(R.id.inAppPurchaseContainer)
        btnCopilotPurchase = findViewById(R.id.btnCopilotPurchase)
        btnVRPurchase = findViewById(R.id.btnVRPurchase)
        btnWaypointPurchase = findViewById(R.id.btnWaypointPurchase)
        btnAllPurchase = findViewById(R.id.btnAllPurchase)
        restorePurchaseButton = findViewById(R.id.btnRestorePurchases)
        buyInAppButton = findViewById(R.id.acquistaFunzioneButton)

        btnCopilotPurchase.setOnClickListener(this)
        btnVRPurchase.setOnClickListener(this)
        btnWaypointPurchase.setOnClickListener(this)
        btnAllPurchase.setOnClickListener(this)
        restorePurchaseButton.setOnClickListener(this)
        buyInAppButton.setOnClickListener(this)

        findViewById<LinearLayout>(R.id.sectionVR).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.sectionWaypoint).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.sectionCopilot).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.sectionAll).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnCloseInApp).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnCloseShop).setOnClickListener(this)
        //supporta restore
        findViewById<LinearLayout>(R.id.sectionRestore).setOnClickListener(this)

        sectionAllLayout = findViewById(R.id.sectionAll)
        imageView = findViewById(R.id.inAppImage)
        titleLabel = findViewById(R.id.txtTitoloInApp)
        descriptionLabel = findViewById(R.id.txtDescrizioneInApp)
        inAppCopilotStateLabel = shopView.findViewById(R.id.txtinAppCopilot)
        inAppVRStateLabel = shopView.findViewById(R.id.txtinAppVR)
        inAppWaypointStateLabel = shopView.findViewById(R.id.txtinAppWaypoint)

        completePackageInfoButton = findViewById(R.id.completePackageInfoButton)
        completePackageInfoButton.setOnClickListener(this)
        completePackageButton = findViewById(R.id.compleataAcquistiButton)
        completePackageButton.setOnClickListener(this)

        inAppStateLabelLong = findViewById(R.id.txtStatoAcquistoFunzioneInApp)
        allPercentLabel = findViewById(R.id.txtinAppAllPercent)
        allSumLabel = findViewById(R.id.txtinAppAllSum)
    }

    /**
     * Each flag takes whatever isIdVerified returns for its key. The set...Purchased methods write
     * the same key strings with a value from createSignedId, so renaming a key in one place means
     * changing it in the other. allPurchased is not loaded here.
     */
    private fun loadPurchaseFlags(context: Context) {
        copilotPurchased = context.isIdVerified("copilotAcquistato_KEY")
        vrPurchased = context.isIdVerified("VRAcquistato_KEY")
        waypointPurchased = context.isIdVerified("waypointAcquistato_KEY")
        copilotLitePurchased = context.isIdVerified("copilotAcquistatoLite_KEY")
        vrLitePurchased = context.isIdVerified("VRAcquistatoLite_KEY")
    }

    /**
     * Returns from the detail panel to the list; selectedAcquisto keeps its value.
     */
    private fun hidePurchaseView() {

        buyInAppButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

        inAppPurchaseView.visibility = View.GONE
        shopView.visibility = View.VISIBLE
    }

    /**
     * Recomputes prices and the bundle choice, then updates the list. Each owned feature shows the
     * enabled texts and each missing one shows its price from prices. The bundle section and
     * buttons hide only when all three features are owned. Called after loading flags, after
     * product details arrive and after each set...Purchased.
     */
    private fun refreshPurchaseState(){
        Log.d(TAG, "aggiornaStatoAcquisti: ")
        // Must run before the UI block below, which reads the prices this call fills.
        computePricesAndSelection()

        allPurchased = waypointPurchased && copilotPurchased && vrPurchased
        runOnUiThread {
            if(copilotPurchased) {
                inAppCopilotStateLabel.setText(R.string.enabled)
                btnCopilotPurchase.setText(R.string.enabled_short)
            } else {
                inAppCopilotStateLabel.setText(R.string.not_enabled)
                btnCopilotPurchase.setText(prices[Acquisto.COPILOT.ordinal])
            }

            if(vrPurchased) {
                inAppVRStateLabel.setText(R.string.enabled)
                btnVRPurchase.setText(R.string.enabled_short)
            } else {
                inAppVRStateLabel.setText(R.string.not_enabled)
                btnVRPurchase.setText(prices[Acquisto.VR.ordinal])
            }

            if(waypointPurchased) {
                inAppWaypointStateLabel.setText(R.string.enabled)
                btnWaypointPurchase.setText(R.string.enabled_short)
            } else {
                inAppWaypointStateLabel.setText(R.string.not_enabled)
                btnWaypointPurchase.setText(prices[Acquisto.WAYPOINT.ordinal])
            }

            // The bundle button shows slot 3, which stays empty when no bundle product applies or
            // none was found.
            btnAllPurchase.setText(prices[Acquisto.ALL.ordinal])

            if (allPurchased) {
                sectionAllLayout.visibility = View.GONE
                completePackageButton.visibility = View.GONE
                completePackageInfoButton.visibility = View.GONE
            } else {
                sectionAllLayout.visibility = View.VISIBLE
                completePackageButton.visibility = View.VISIBLE
                completePackageInfoButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles queryPurchasesAsync results. On OK, each purchase goes through processPurchase
     * marked as restored, which applies ownership without acknowledging. An OK with no purchases
     * gives a reject haptic, and any other code is only logged.
     */
    private fun onPurchasesRestored(activity: ShopActivity, billingResult: BillingResult, purchases: List<Purchase>) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Applica gli acquisti ripristinati
            if (!purchases.isEmpty()) {
                for (purchase in purchases) {
                    activity.processPurchase(purchase, true)
                }
            } else {
                Log.d(activity.TAG, "Oops, no purchase found.")
                activity.restorePurchaseButton.performHapticFeedback(HapticFeedbackConstants.REJECT)
            }
        } else {
            Log.w(activity.TAG,"Failed to query purchases with response code: " + billingResult.getResponseCode())
        }
    }

    /**
     * Grants the features of one purchase. Only a PURCHASED state with at least one product is
     * applied, so pending purchases change nothing. Each product id is looked up in the map, and
     * its action calls one or more set...Purchased methods; an unknown id is logged and skipped.
     * For example, maven_upgrade_vr_to_all calls setCopilotPurchased and setWaypointPurchased,
     * which completes the set when VR is already owned.
     */
    private fun processPurchase(purchase: Purchase, restored: Boolean) {
        val operation = if (restored) "Restored purchase" else "Acquired purchase"
        Log.d(TAG, operation)
        Log.d(TAG, "Purchase JSON: ${purchase.getOriginalJson()}")
        Log.d(TAG, "Purchase Products: ${purchase.getProducts()}")
        Log.d(TAG, "Purchase State: ${purchase.getPurchaseState()}")
        Log.d(TAG, "Purchase Token: ${purchase.getPurchaseToken()}")
        Log.d(TAG, "Purchase Time: ${purchase.getPurchaseTime()}")
        Log.d(TAG, "Purchase Order ID: ${purchase.getOrderId()}")

        // Controlla se l'acquisto è completato e se ha prodotti
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().isNotEmpty()) {
            // The map is rebuilt for each product. Lite ids set the lite flag and, through it, the
            // full flag as well.
            for (product in purchase.getProducts()) {
                // Usa una mappa per mappare ogni prodotto alla propria azione
                val actions = mapOf(
                    "enable_copilot_video_recording" to { setCopilotLitePurchased() },
                    "maven_enable_copilot_video_recording" to { setCopilotPurchased() },
                    "enable_vr_mode" to { setVrLitePurchased() },
                    "maven_enable_vr_mode" to { setVrPurchased() },
                    "maven_enable_full_waypoint_mission" to { setWaypointPurchased() },
                    "maven_upgrade_copilot_lite_to_all" to { setVrPurchased(); setWaypointPurchased() },
                    "maven_upgrade_copilot_to_all" to { setVrPurchased(); setWaypointPurchased() },
                    "maven_upgrade_vr_lite_to_all" to { setCopilotPurchased(); setWaypointPurchased() },
                    "maven_upgrade_vr_to_all" to { setCopilotPurchased(); setWaypointPurchased() },
                    "maven_upgrade_waypoint_to_all" to { setVrPurchased(); setCopilotPurchased() },
                    "maven_enable_all" to { setVrPurchased(); setCopilotPurchased(); setWaypointPurchased() },
                    "maven_upgrade_copilot_waypoint_to_all" to { setVrPurchased() },
                    "maven_upgrade_vr_waypoint_to_all" to { setCopilotPurchased() },
                    "maven_upgrade_copilot_vr_lite_to_all" to { setWaypointPurchased() },
                    "maven_upgrade_copilot_vr_to_all" to { setWaypointPurchased() }
                )

                // Recupera e applica l'azione corrispondente
                actions[product]?.invoke() ?: Log.w(TAG, "No action defined for product: $product")
                // Runs for matched and unmatched ids alike.
                Log.d(TAG, "${if (restored) "Restored" else "Acquired"}: $product")
            }
        } else {
            Log.d(TAG, "Purchase not completed or products empty.")
        }
    }

    /**
     * Queries owned one-time products and replays them through onPurchasesRestored. When the
     * client is missing or not ready, it only starts a reconnect and returns. A successful
     * connection then queries product details, not purchases, so the user has to tap restore
     * again.
     */
    fun restorePurchases() {
        restorePurchaseButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

        // ::billingClient.isInitialized guards the lateinit client, which initBilling sets.
        if (!::billingClient.isInitialized || !billingClient.isReady()) {
            Log.w(TAG, "BillingClient is not ready. Reconnecting...")
            connectBilling() // Riconnetti
            return
        }

        val queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()

        billingClient.queryPurchasesAsync(queryPurchaseParams){ billingResult, purchases ->
            onPurchasesRestored(this,billingResult,purchases)
        }
    }

    /**
     * Builds the client with a purchases listener and starts the first connection. The listener
     * reaches the activity through a WeakReference and skips the callback when the activity is
     * gone or destroyed, so a late billing result does not touch released views.
     */
    private fun initBilling() {
        Log.d("initBilling", "initBilling")

        // Riferimento debole all'activity per il listener degli acquisti
        val activity = WeakReference(this)

        // Creazione del BillingClient con il gestore di notifiche
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult: BillingResult, purchases: List<Purchase>? ->
                val softReferenceActivity = activity.get()
                if (softReferenceActivity != null && !softReferenceActivity.isDestroyed) {
                    onPurchasesUpdated(softReferenceActivity, billingResult, purchases)
                } else {
                    Log.w("initBilling", "Activity is null or destroyed, skipping callback")
                }
            }
            .build()

        connectBilling()
    }

    /**
     * Receives the results of launchBillingFlow. On OK with a list, each purchase goes to
     * acknowledgePurchase, and ownership is applied only after the acknowledgement succeeds.
     * Cancellation, errors and a null list are only logged.
     */
    private fun onPurchasesUpdated(activity: ShopActivity, billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.d("initBilling", "Purchase detected! ${purchases.size}")
            for (purchase in purchases) {
                Log.d("initBilling", "Purchase detected!")
                Log.d("initBilling", "Purchase SKU: ${purchase.getSkus()}")
                Log.d("initBilling", "Purchase State: ${purchase.getPurchaseState()}")
                Log.d("initBilling", "Purchase Token: ${purchase.getPurchaseToken()}")
                Log.d("initBilling", "Purchase Time: ${purchase.getPurchaseTime()}")
                Log.d("initBilling", "Is Acknowledged: ${purchase.isAcknowledged()}")
                Log.d("initBilling", "Is Auto Renewing: ${purchase.isAutoRenewing()}")

                // Acknowledge eventuali acquisti non completati
                activity.acknowledgePurchase(purchase)
            }
        } else {
            // Gestione degli errori
            Log.w("initBilling", "Billing response code: ${billingResult.getResponseCode()}")
        }
    }

    /**
     * Each connection attempt gets a new BillingStateListener holding a weak reference. That
     * listener queries details on success or schedules a delayed retry on disconnect.
     */
    private fun connectBilling() {
        val activity = WeakReference(this)
        billingClient.startConnection(BillingStateListener(activity))
    }

    /**
     * Builds the bundle panel text: owned features, missing features, the missing single prices
     * joined with " + " and " = ", their struck-through total, then the completion line with
     * discountLabel. Prices are priceAmountMicros divided by 1,000,000, so 4_990_000 becomes 4.99.
     * A missing feature whose product is not in products adds its name but no price. Example: only
     * copilot owned, VR 5.99 and waypoint 6.99, gives "5.99 + 6.99 = €12.98" with the total struck
     * through.
     */
    private fun buildSummaryText(): SpannableStringBuilder {
        val ownedFeatures = mutableListOf<String>()
        val missingFeatures = mutableListOf<String>()
        val missingPrices = mutableListOf<String>()
        var totalPrice = 0.0
        val df = DecimalFormat("#.##")

        if (copilotPurchased) {
            ownedFeatures.add(getString(R.string.copilot_function))
        } else {
            missingFeatures.add(getString(R.string.copilot_function))
            products.find { it.getProductId() == "maven_enable_copilot_video_recording" }?.let {
                val price = (it.getOneTimePurchaseOfferDetails()?.getPriceAmountMicros() ?: 0L).toDouble() / 1_000_000
                missingPrices.add(df.format(price))
                totalPrice += price
            }
        }

        if (vrPurchased) {
            ownedFeatures.add(getString(R.string.vr_mode))
        } else {
            missingFeatures.add(getString(R.string.vr_mode))
            products.find { it.getProductId() == "maven_enable_vr_mode" }?.let {
                val price = (it.getOneTimePurchaseOfferDetails()?.getPriceAmountMicros() ?: 0L).toDouble() / 1_000_000
                missingPrices.add(df.format(price))
                totalPrice += price
            }
        }

        if (waypointPurchased) {
            ownedFeatures.add(getString(R.string.waypoint))
        } else {
            missingFeatures.add(getString(R.string.waypoint))
            products.find { it.getProductId() == "maven_enable_full_waypoint_mission" }?.let {
                val price = (it.getOneTimePurchaseOfferDetails()?.getPriceAmountMicros() ?: 0L).toDouble() / 1_000_000
                missingPrices.add(df.format(price))
                totalPrice += price
            }
        }

        // When a list is empty the none string is used, so neither line is blank.
        val ownedFeaturesText = "${getString(R.string.owned_features)} ${if (ownedFeatures.isNotEmpty()) ownedFeatures.joinToString(", ") else getString(R.string.none)}"
        val missingFeaturesText = "${getString(R.string.missing_features)} ${if (missingFeatures.isNotEmpty()) missingFeatures.joinToString(", ") else getString(R.string.none)}"
        // With no missing prices, the none string is followed by the struck-through €0.
        val missingPricesText = if (missingPrices.isNotEmpty()) "${missingPrices.joinToString(" + ")} = " else getString(R.string.none)

        // The euro sign is fixed text. The number is formatted with the default locale's decimal
        // separator and at most two decimals.
        val spannableTotalPrice = SpannableString("€${df.format(totalPrice)}")
        spannableTotalPrice.setSpan(StrikethroughSpan(), 0, spannableTotalPrice.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val spannableBuilder = SpannableStringBuilder()
        spannableBuilder.append("$ownedFeaturesText\n")
        spannableBuilder.append("$missingFeaturesText\n")
        spannableBuilder.append("$missingPricesText")
        spannableBuilder.append(" ")
        spannableBuilder.append(spannableTotalPrice)
        spannableBuilder.append("\n\n${getString(R.string.completion_package)}")
        spannableBuilder.append(" (")
        spannableBuilder.append(discountLabel)
        spannableBuilder.append(")")

        return spannableBuilder
    }

    /**
     * Derives all price state from products and the flags. It picks the bundle product for the set
     * of missing features, then clears and refills the prices, productIds and descriptions slots.
     * It sums the prices of the missing single features, sets strikethroughPrice, totalPrice and
     * discountLabel, and writes the two bundle labels on the UI thread. With products empty, every
     * slot stays empty and priceSum is 0.
     */
    private fun computePricesAndSelection(){
        //null if no packages
        var selectedPackage:String? = null

        //missingFeatures =[Copilot, VR, Waypoint]
        //find selected package base on missing features
        Log.d(TAG, "getSelectedPackage: ")
        val missingFeatures = mutableListOf<String>()
        if (!copilotPurchased) { missingFeatures.add("Copilot") }
        if (!vrPurchased) { missingFeatures.add("VR") }
        if (!waypointPurchased) { missingFeatures.add("Waypoint") }
        //detect lite
        val lite =
            (copilotLitePurchased || vrLitePurchased)
        //get selected package by missing features
        selectedPackage = when {
            // Cases are tried top to bottom, so the widest missing set wins. Example: copilot
            // owned, VR and waypoint missing, no lite flags, gives maven_upgrade_copilot_to_all;
            // with either lite flag set it gives maven_upgrade_copilot_lite_to_all. lite is the OR
            // of both lite flags, whichever feature they belong to. Copilot and VR missing has no
            // lite variant, and nothing missing gives null.
            missingFeatures.contains("Copilot") && missingFeatures.contains("VR") && missingFeatures.contains("Waypoint") -> "maven_enable_all"
            missingFeatures.contains("VR") && missingFeatures.contains("Waypoint") -> if(lite) "maven_upgrade_copilot_lite_to_all" else"maven_upgrade_copilot_to_all"
            missingFeatures.contains("Copilot") && missingFeatures.contains("Waypoint") -> if(lite) "maven_upgrade_vr_lite_to_all" else"maven_upgrade_vr_to_all"
            missingFeatures.contains("Copilot") && missingFeatures.contains("VR") ->  "maven_upgrade_waypoint_to_all"
            missingFeatures.contains("VR") -> "maven_upgrade_copilot_waypoint_to_all"
            missingFeatures.contains("Copilot") -> "maven_upgrade_vr_waypoint_to_all"
            missingFeatures.contains("Waypoint") -> if(lite) "maven_upgrade_copilot_vr_lite_to_all" else "maven_upgrade_copilot_vr_to_all"
            else -> null
        }
        //clear old values
        prices.fill("")
        // Clearing every slot, together with the prices clear above, means a product missing from
        // a new result leaves an empty slot rather than an old value.
        productIds.fill("")
        descriptions.fill("")

        //Variabili locali
        val df = DecimalFormat("#.##")
        var priceSum = 0.0
        //find single missing
        val productIdList = listOf(
            "maven_enable_copilot_video_recording",
            "maven_enable_vr_mode",
            "maven_enable_full_waypoint_mission"
        )
        val onlyMissingItem = mutableListOf<String>()
        // Collects the single-feature ids whose flag is false, with list index 0, 1 and 2 matched
        // to copilot, VR and waypoint.
        productIdList.forEachIndexed { index, item ->
            when (index) {
                0 -> if (!copilotPurchased) onlyMissingItem.add(item)
                1 -> if (!vrPurchased) onlyMissingItem.add(item)
                else -> if (!waypointPurchased) onlyMissingItem.add(item)
            }
        }
        // Somma i prezzi e costruisci la lista degli articoli
        var singleItemsPriceList = mutableListOf<String>()
        for (item in onlyMissingItem) {
            val productDetails = products.find { it.getProductId() == item }
            Log.d(TAG, "productDetails: ${productDetails}")
            if (productDetails != null) {
                // Converts micros to units, so 5_990_000 becomes 5.99; a missing offer counts as
                // 0. Features whose product is absent add nothing to the sum.
                val price = (productDetails.getOneTimePurchaseOfferDetails()?.getPriceAmountMicros() ?: 0L).toDouble()/ 1_000_000
                singleItemsPriceList.add(df.format(price))
                priceSum += price
            }
        }
        val productIdListIndexed = listOf(
            "maven_enable_copilot_video_recording",
            "maven_enable_vr_mode",
            "maven_enable_full_waypoint_mission",
        )
        // Fills slots 0 to 2 for every single feature found, owned or not, so the slot index
        // equals the Acquisto ordinal. The formatted price is Play's text with its currency, or
        // N/A when there is no one-time offer.
        for (item in productIdListIndexed) {
            val productDetails = products.find { it.getProductId() == item }
            Log.d(TAG, "productDetails: ${productDetails}")
            if (productDetails != null) {
                val itemIndex = productIdListIndexed.indexOf(item)
                productIds[itemIndex] = item
                prices[itemIndex] = productDetails.getOneTimePurchaseOfferDetails()?.getFormattedPrice() ?: "N/A"
                descriptions[itemIndex] = productDetails.getDescription()
                Log.d(TAG, "Prezzo con Valuta: ${prices.contentToString()}")
            }
        }
        if(selectedPackage!=null){
            val productDetails = products.find { it.getProductId() == selectedPackage }
            if (productDetails != null) {
                // Slot 3 is the bundle, which other methods read through Acquisto.ALL.ordinal.
                val itemIndex = 3
                productIds[itemIndex] = selectedPackage
                prices[itemIndex] = productDetails.getOneTimePurchaseOfferDetails()?.getFormattedPrice() ?: "N/A"
                descriptions[itemIndex] = productDetails.getDescription()
                Log.d(TAG, "Prezzo con Valuta: ${prices.contentToString()}")
            }
        }

        // With nothing missing this becomes " = €0", because the joined list is empty.
        totalPrice = "${singleItemsPriceList.joinToString(" + ")} = €${df.format(priceSum)}"
        strikethroughPrice = "€${df.format(priceSum)}"

        if(selectedPackage!=null) {
            val productDetails = products.find { it.getProductId() == selectedPackage }
            itemDescription = productDetails?.getDescription()?:""
            val priceItem = (productDetails?.getOneTimePurchaseOfferDetails()?.getPriceAmountMicros() ?: 0L).toDouble()/ 1_000_000
            // The discount compares the bundle with the missing singles. Singles 4.99 + 5.99 +
            // 6.99 = 17.97 and a 12.99 bundle give (1 − 12.99 / 17.97) × 100 ≈ 27.7, shown as 27.
            // If no single price was found, priceSum is 0 and the ratio is infinite; toInt then
            // yields Int.MIN_VALUE, which coerceAtLeast turns into 0. A bundle costing more than
            // the singles also ends at 0.
            discountLabel = if(priceItem>0.0) {
                val discountPercentage = (1 - (priceItem/priceSum)) * 100
                getString(R.string.discount_format, discountPercentage.toInt().coerceAtLeast(0))
            } else {
                getString(R.string.no_discount)
            }
        }else{
            // Reached only when all three features are owned, since the when yields null only
            // then.
            discountLabel = getString(R.string.no_discount)
            itemDescription = ""
        }
        Log.d(TAG," percentualeScontoStringa:" + discountLabel)
        val spannableStrikethroughPrice = SpannableString(strikethroughPrice)
        spannableStrikethroughPrice.setSpan(StrikethroughSpan(), 0, strikethroughPrice.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        Log.d(TAG," percentualeScontoStringa:" + discountLabel)
        // runOnUiThread runs the block at once when already on the main thread, and posts it
        // otherwise.
        runOnUiThread{
            allPercentLabel.text = discountLabel
            allSumLabel.text = spannableStrikethroughPrice
        }


        Log.d(TAG, "Missing Features: ${missingFeatures.joinToString()}")
        Log.d(TAG, "Selected Package: $selectedPackage")
        Log.d(TAG, "Totale Esteso: $totalPrice")
        Log.d(TAG, "Totale Barrato: $strikethroughPrice")
        Log.d(TAG, "Percentuale Sconto: $discountLabel")
        Log.d(TAG, "Item Acquistabili: ${productIds.contentToString()}")
        Log.d(TAG, "Prezzo con Valuta: ${prices.contentToString()}")
        Log.d(TAG, "Descrizioni Prodotti: ${descriptions.contentToString()}")

    }

    /**
     * Removes any reconnect that scheduleReconnect still has pending, so it cannot fire after
     * destruction. Then it drops product data and ends the billing connection, only when the
     * client exists and is ready.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Rilascia risorse e pulisci lo stato
        productsCallback = null
        billingListener = null
        handler.removeCallbacksAndMessages(null) // Cancella messaggi pending nel Handler
        products.clear() // Cancella dati in memoria
        Log.d(TAG, "on destroy")
        if(::billingClient.isInitialized && billingClient.isReady()) {
            Log.d(TAG, "end connection ")
            billingClient.endConnection()
        }
    }

    /**
     * Posts connectBilling on the main-thread handler after the current delay, then doubles the
     * stored delay for next time, up to 60000 ms. The first retry waits 1 s, and onDestroy clears
     * whatever is still pending.
     */
    private fun scheduleReconnect() {
        // Incrementa il delay con un massimo di 1 minuto
        val delayMs = retryDelayMs
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(60000) // Max 60 sec
        handler.postDelayed({
            connectBilling()
        }, delayMs.toLong())
    }

    /**
     * Opens the detail panel for the bundle. refreshPurchaseState shows the bundle buttons
     * whenever a feature is missing, so they are hidden after that call, not before, to keep them
     * off while the panel is open.
     */
    private fun showAllPurchase() {
        runOnUiThread {

            selectedAcquisto = Acquisto.ALL
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sale_outline))
            titleLabel.setText(R.string.activate_all_feature)
            descriptionLabel.text = itemDescription
            inAppPurchaseView.isVisible = true
            shopView.isVisible = false
            refreshPurchaseState()
            notifyPurchaseInProgress()
            completePackageButton.isVisible = false
            completePackageInfoButton.isVisible = false
        }
    }
    /**
     * Acknowledges a purchase that is not yet acknowledged and, on OK, applies it through
     * onPurchaseAcknowledged. An already acknowledged purchase returns with no callback, so this
     * path never calls processPurchase for it; restorePurchases applies such purchases.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged()) { // Controlla se l'acquisto è già stato confermato
            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()) // Token di acquisto
                .build()

            billingClient.acknowledgePurchase(acknowledgeParams) { billingResult ->
                onPurchaseAcknowledged(this,purchase,billingResult)
            }
        }
    }
    /**
     * Only an OK acknowledgement grants the features. Other codes leave the flags untouched and
     * are not logged.
     */
    private fun onPurchaseAcknowledged(activity: ShopActivity, purchase: Purchase, billingResult: BillingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Procedi ad applicare l'effetto
            activity.processPurchase(purchase,false)
        }
    }

    /**
     * Sets selectedAcquisto before the refresh and notify calls, which read it to fill the panel
     * with the copilot texts and prices[0].
     */
    private fun showCopilotPurchase() {

        runOnUiThread {

            selectedAcquisto = Acquisto.COPILOT
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.copilota2))
            titleLabel.setText(R.string.copilot_function)
            descriptionLabel.setText(R.string.copilot_in_app_explain)
            inAppPurchaseView.isVisible = true
            shopView.isVisible = false
            refreshPurchaseState()
            notifyPurchaseInProgress()
        }
    }

    /**
     * Same flow for VR: the selection is set first, so notifyPurchaseInProgress fills the VR texts
     * and prices[1].
     */
    private fun showVrPurchase() {
        runOnUiThread {

            selectedAcquisto = Acquisto.VR
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vrbutton))
            titleLabel.setText(R.string.vr_mode)
            descriptionLabel.setText(R.string.vr_in_app_explain)
            inAppPurchaseView.isVisible = true
            shopView.isVisible = false
            refreshPurchaseState()
            notifyPurchaseInProgress()
        }
    }

    /**
     * Same flow for waypoints, filling the panel from prices[2].
     */
    private fun showWaypointPurchase() {

        runOnUiThread {

            selectedAcquisto = Acquisto.WAYPOINT
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.waypointnavigation))
            titleLabel.setText(R.string.waypoint)
            descriptionLabel.setText(R.string.waypoint_in_app_explain)
            inAppPurchaseView.isVisible = true
            shopView.isVisible = false
            refreshPurchaseState()
            notifyPurchaseInProgress()
        }
    }

    /**
     * Requests details for every one-time product the shop may sell or map: the three singles, the
     * full bundle, and each upgrade and lite id named in computePricesAndSelection or
     * processPurchase. A new id used there must be added here too, or it never appears in
     * products. The result reaches handleProductDetailsResult through a weak reference.
     */
    fun query_product_details() {

        Log.d(TAG, "Starting to fetch product details from Google Play")
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_enable_copilot_video_recording") // Riferimento al prodotto su Google Play Console
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_enable_vr_mode")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_enable_full_waypoint_mission")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_enable_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_vr_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_copilot_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_waypoint_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_vr_waypoint_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_copilot_waypoint_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_copilot_vr_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("enable_copilot_video_recording")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("enable_vr_mode")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_vr_lite_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_copilot_lite_to_all")
                .setProductType("inapp")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("maven_upgrade_copilot_vr_lite_to_all")
                .setProductType("inapp") // Tipo di prodotto (acquisto una tantum)
                .build()
        )

        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        // Esegui la query per ottenere i dettagli dei prodotti
        val activity = WeakReference(this)

        billingClient.queryProductDetailsAsync(
            params
        ) { billingResult, list ->
            handleProductDetailsResult(activity, billingResult, list)
        }


    }
    /**
     * Ignores the result when the activity is gone or destroyed. On OK with a non-empty list, it
     * replaces products as a whole and recomputes prices and both screens. An empty list or an
     * error code leaves the previous products in place.
     */
    private fun handleProductDetailsResult(
        activity: WeakReference<ShopActivity>,
        billingResult: BillingResult,
        prodDetailsList: List<ProductDetails>?
    ) {
        val softRef = activity.get()
        if (softRef == null || softRef.isDestroyed) {
            Log.w(TAG, "Activity is null or destroyed, skipping callback.")
            return
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (!prodDetailsList.isNullOrEmpty()) {
                Log.d(TAG, "Successfully fetched product details from Google Play: ${prodDetailsList.size}")
                softRef.products.clear()
                softRef.products.addAll(prodDetailsList)
                softRef.refreshPurchaseState()
                softRef.notifyPurchaseInProgress()
            } else {
                Log.d(TAG, "No products found on Google Play Console")
            }
        } else {
            Log.e(TAG, "Error querying products: ${billingResult.getResponseCode()}")
        }
    }

    /**
     * Opens Play's purchase sheet for one product. The returned BillingResult only tells whether
     * the sheet launched and is only logged. The purchase outcome arrives later in the listener
     * built in initBilling.
     */
    fun launchPurchaseFlow(productDetails: ProductDetails) {
        Log.d(TAG, "launchPurchaseFlow: Starting purchase flow for productId=${productDetails.getProductId()}")
        Log.d(TAG, "launchPurchaseFlow: Product details - Name: ${productDetails.getName()}, Type: ${productDetails.getProductType()}, Description: ${productDetails.getDescription()}, Price: ${productDetails.getOneTimePurchaseOfferDetails()?.getFormattedPrice()}")

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        Log.d(TAG, "launchPurchaseFlow: Building BillingFlowParams")
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        Log.d(TAG, "launchPurchaseFlow: Launching billing flow")
        val responseCode = billingClient.launchBillingFlow(this, billingFlowParams)
        Log.d(TAG, "launchPurchaseFlow: BillingResult - Response Code: ${responseCode.getResponseCode()}, Debug Message: ${responseCode.getDebugMessage()}")
    }

    /**
     * True only when the connectivity service reports an active network that is connected; used
     * only for the offline toast.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
    /**
     * Runs the check on every resume, but it only warns; billing calls go ahead regardless.
     */
    override fun onResume() {
        super.onResume()
        if (!isOnline(this)) {
            // Mostra un toast quando l'utente è offline
            Toast.makeText(
                this,
                "You are offline. Some values might not be updated.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Marks copilot as owned in memory and stores a createSignedId value under the key that
     * loadPurchaseFlags reads. Then it refreshes both screens. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    fun setCopilotPurchased() {
        copilotPurchased = true
        val cryptedId = createSignedId(this,true)
        val sharedPrefs = getSharedPreferences("secure_prefs", MODE_PRIVATE)
        with(sharedPrefs.edit()) {
            putString("copilotAcquistato_KEY", cryptedId)
            apply()
        }
        refreshPurchaseState()
        notifyPurchaseInProgress()
    }

    /**
     * Stores the lite key, then calls setCopilotPurchased, so a lite purchase also grants the full
     * feature and the refresh happens there.
     */
    fun setCopilotLitePurchased() {
        copilotLitePurchased = true
        val cryptedId = createSignedId(this,true)
        val sharedPrefs = getSharedPreferences("secure_prefs", MODE_PRIVATE)
        with(sharedPrefs.edit()) {
            putString("copilotAcquistatoLite_KEY", cryptedId)
            apply()
        }
        setCopilotPurchased()
    }

    /**
     * Same pattern as setCopilotPurchased, for the waypoint key; there is no lite variant.
     */
    fun setWaypointPurchased() {
        waypointPurchased = true
        val cryptedId = createSignedId(this,true)
        val sharedPrefs = getSharedPreferences("secure_prefs", MODE_PRIVATE)
        with(sharedPrefs.edit()) {
            putString("waypointAcquistato_KEY", cryptedId)
            apply()
        }
        refreshPurchaseState()
        notifyPurchaseInProgress()
    }

    /**
     * Same pattern for VR; setVrLitePurchased also ends here.
     */
    fun setVrPurchased() {
        vrPurchased = true
        val cryptedId = createSignedId(this,true)
        val sharedPrefs = getSharedPreferences("secure_prefs", MODE_PRIVATE)
        with(sharedPrefs.edit()) {
            putString("VRAcquistato_KEY", cryptedId)
            apply()
        }
        refreshPurchaseState()
        notifyPurchaseInProgress()
    }

    /**
     * Stores the lite VR key, then grants full VR through setVrPurchased.
     */
    fun setVrLitePurchased() {
        vrLitePurchased = true
        val cryptedId = createSignedId(this,true)
        val sharedPrefs = getSharedPreferences("secure_prefs", MODE_PRIVATE)
        with(sharedPrefs.edit()) {
            putString("VRAcquistatoLite_KEY", cryptedId)
            apply()
        }
        setVrPurchased()
    }

    companion object


    /**
     * A nested class that holds only a weak reference, so the listener the billing client keeps
     * does not keep the activity alive. Each callback first checks that the activity still exists
     * and is not destroyed.
     */
    class BillingStateListener(private val activityRef: WeakReference<ShopActivity>) : BillingClientStateListener {

        /**
         * A successful setup starts the product details query. A failed setup is only logged and
         * not retried, because retries are scheduled only on disconnect.
         */
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val activity = activityRef.get()
            if (activity != null && !activity.isDestroyed) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingStateListener", "BillingClient connected successfully")
                    activity.query_product_details()  // Esegui la query dei dettagli dei prodotti.
                } else {
                    Log.w("BillingStateListener", "Failed to connect: ${billingResult.getResponseCode()}")
                }
            } else {
                Log.w("BillingStateListener", "Activity is null or destroyed, skipping.")
            }
        }

        /**
         * Schedules a reconnect with the growing delay from scheduleReconnect, and each retry
         * creates a new listener through connectBilling.
         */
        override fun onBillingServiceDisconnected() {
            val activity = activityRef.get()
            if (activity != null && !activity.isDestroyed) {
                Log.w("BillingStateListener", "BillingService disconnected, scheduling retry.")
                activity.scheduleReconnect()  // Riconnetti con ritardo crescente se disconnesso.
            } else {
                Log.w("BillingStateListener", "Activity is null or destroyed, skipping retry.")
            }
        }
    }

}
