/*
 * Asks the user to rate the app in two stages inside one dialog. setUpView first shows good and
 * bad buttons. Good starts the Play in-app review flow. Bad calls setRequestOpinionDialog, which
 * swaps the same views to an opinion request with a button that opens a survey in the browser and
 * a later button. Each tap is logged with page, read from the arguments. The view fields are
 * lateinit and are set only in setUpView, so they can't be used before onCreateView.
 */
package com.welterel.shufoo.android.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.play.core.review.ReviewManagerFactory
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.util.AnalyticsLogger

/**
 * page is sent with each tap log to identify the screen that showed the dialog. It is kept in the
 * arguments, so the instance the system makes again with the no-argument constructor has it too.
 */
class ReviewDialog() : DialogFragment() {

    constructor(page: String) : this() {
        arguments = Bundle().apply { putString("page", page) }
    }

    /**
     * Falls back to an empty string when the key is missing. requireArguments throws if the
     * fragment has no arguments at all.
     */
    private val page: String
        get() = requireArguments().getString("page", "")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity!!, R.style.CustomDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.review_dialog_view,
            container
        )
        if (view != null) {
            this.setUpView(view)
        }

        // The screen log is sent each time the view is created, including when the dialog is
        // created again.
        AnalyticsLogger.sendReviewDialogScreenLog(activity)
        return view
    }

    private fun setUpView(view: View) {
        closeBtn = view.findViewById(R.id.reviewDialogCloseButton) as ImageView
        message = view.findViewById(R.id.reviewRequestMessage) as TextView

        closeBtn.setOnClickListener { dismiss() }

        message.text = context?.getString(R.string.review_request_message)

        requestImage = view.findViewById(R.id.reviewRequestIconImage) as ImageView

        badBtn = view.findViewById(R.id.reviewBadButton) as Button
        goodBtn = view.findViewById(R.id.reviewGoodButton) as Button
        badBtn.setOnClickListener {
            setRequestOpinionDialog()
            AnalyticsLogger.tapBadReview(activity, page)
        }
        goodBtn.setOnClickListener {
            showAppInReview()
            AnalyticsLogger.tapGoodReview(activity, page)
        }

        divider = view.findViewById(R.id.reviewDivider) as View
        opinionRequestBtn = view.findViewById(R.id.reviewRequestButton) as Button
        cautionText = view.findViewById(R.id.reviewCautionText) as TextView
        laterBtn = view.findViewById(R.id.reviewLaterButton) as Button

        // The second-stage controls start hidden. setRequestOpinionDialog shows them and hides the
        // first-stage ones.
        divider.setVisibility(View.GONE)
        opinionRequestBtn.setVisibility(View.GONE)
        cautionText.setVisibility(View.GONE)
        laterBtn.setVisibility(View.GONE)

        // Opens the survey page in the browser, logs the tap, and then closes the dialog.
        opinionRequestBtn.setOnClickListener {
            TransitionHelper.openBrowser(context, "https://survey.example/q/SAMPLE01")
            AnalyticsLogger.tapBadPopup(activity, page)
            dismiss()
        }
        laterBtn.setOnClickListener(View.OnClickListener { dismiss() })
    }

    /**
     * Only changes text and visibility, so the dialog stays open and its listeners stay as they
     * are.
     */
    private fun setRequestOpinionDialog() {

        message.text = context?.getString(R.string.review_thank_message)

        requestImage.visibility = View.GONE

        badBtn.visibility = View.GONE
        goodBtn.visibility = View.GONE

        divider.visibility = View.VISIBLE
        opinionRequestBtn.visibility = View.VISIBLE
        cautionText.visibility = View.VISIBLE
        laterBtn.visibility = View.VISIBLE
    }

    /**
     * Returns without dismissing when the fragment is not attached to a context.
     */
    private fun showAppInReview() {
        if (context == null) {
            return
        }

        val manager = ReviewManagerFactory.create(context!!)
        val request = manager.requestReviewFlow()

        // The dialog closes either when the review request fails or when the launched flow
        // completes. The Play review API does not report whether a review was actually left.
        request.addOnCompleteListener {
            if (it.isSuccessful) {
                val reviewInfo = it.result
                val flow = manager.launchReviewFlow(activity!!, reviewInfo)
                flow.addOnCompleteListener {
                    dismiss()
                }
            } else {
                dismiss()
            }
        }
    }

    /**
     * Each field is assigned in setUpView, and any access before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var closeBtn: ImageView
    lateinit var message: TextView
    lateinit var requestImage: ImageView
    lateinit var badBtn: Button
    lateinit var goodBtn: Button
    lateinit var divider: View
    lateinit var opinionRequestBtn: Button
    lateinit var cautionText: TextView
    lateinit var laterBtn: Button
}
