/*
 * Shows a loyalty login screen for an OAuth registration flow, styled from the registration
 * feature's colors. The host context must supply both an event tracker and an OAuthClient:
 * onAttach takes them from it, and onCreateView reads the feature they provide. onCreateView
 * inflates and styles the views and wires the login, logout and legal buttons to client calls.
 * onViewCreated then collects the client's loading and login-state flows and switches which views
 * are visible. The binding exists only between onCreateView and onDestroyView.
 */
package com.quavaren.registration

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quavaren.wallaby.EventTrackerInterface
import com.quavaren.wallaby.databinding.FragmentOauthLoyaltyBinding
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.Registration
import kotlinx.coroutines.launch

@SuppressLint("RestrictedApi")
class OAuthLoyaltyFragment : Fragment() {

    private lateinit var eventTracker: EventTrackerInterface
    /**
     * Nullable because it exists only while the view does, so the flow collectors reach it through
     * safe calls.
     */
    private var binding: FragmentOauthLoyaltyBinding? = null
    private lateinit var client: OAuthClient
    private lateinit var feature: Registration

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement EventTrackerInterface, or attaching fails with RuntimeException.
        eventTracker = context as? EventTrackerInterface ?: throw RuntimeException("context is not event tracker")
        // A host without FeatureSupportInterface, a null registrationClient or a client of another
        // type all end in the same RuntimeException.
        client = (context as? FeatureSupportInterface)?.registrationClient as? OAuthClient ?: throw RuntimeException("missing or wrong registration client")
        // Cached here because onCreateView, which runs after onAttach, reads it for all styling.
        feature = client.feature
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val newBinding = FragmentOauthLoyaltyBinding.inflate(inflater, container, false)
        binding = newBinding

        val view = newBinding.root
        view.setBackgroundColor(feature.colors.background)

        // configure UI

        val foreground = feature.colors.foreground!!
        newBinding.textOauthLoyaltyTitle.setTextColor(foreground)
        newBinding.textOauthLoyaltyDescription.setTextColor(foreground)

        newBinding.buttonOauthLoyaltyLogin.apply {
            setTextColor(feature.colors.buttonText)
            background = feature.colors.buttonBackgroundDrawable
            setOnClickListener {  // add button pressed listener
                client.startLogIn()
            }
        }

        newBinding.buttonOauthLoyaltyLogout.apply {
            setTextColor(feature.colors.buttonText)
            background = feature.colors.buttonBackgroundDrawable
            setOnClickListener {  // add button pressed listener
                client.startLogOut()
            }
        }


        // Shown only when both link and text are non-empty; for example, a link with an empty text
        // still hides the button.
        var button = newBinding.buttonOauthLoyaltyLegal
        if (feature.legalButtonLink.isNullOrEmpty()) {
            button.visibility = View.GONE
        } else {
            if (feature.legalButtonText.isNullOrEmpty()) {
                button.visibility = View.GONE
            } else {
                button.text = feature.legalButtonText
                button.setTextColor(feature.colors.buttonText)
                button.background = feature.colors.buttonBackgroundDrawable
                button.setOnClickListener {  // add button pressed listener
                    // The link is read again on each click and only opened when it is non-null.
                    feature.legalButtonLink?.let { client.showWebsite(it) }
                }
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val lifecycleOwner = viewLifecycleOwner
        // The two collectors run in separate child coroutines because collect suspends, so one
        // collector alone would keep the second from starting. repeatOnLifecycle cancels both when
        // the view falls below STARTED and relaunches them when it returns.
        lifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    client.isLoading.collect { isLoading ->
                        binding?.containerOauthLoyaltyLoading?.visibility = if (isLoading) View.VISIBLE else View.GONE
                    }
                }
                launch {
                    client.isUserLoggedIn.collect { isLoggedIn ->
                        if (isLoggedIn) {
                            binding?.apply {
                                buttonOauthLoyaltyLogin.visibility = View.GONE
                                buttonOauthLoyaltyLogout.visibility = View.VISIBLE
                                client.loggedInMessage?.let { loggedInText ->
                                    textOauthLoyaltyDescription.text = loggedInText
                                    textOauthLoyaltyDescription.visibility = View.VISIBLE
                                }?: run {
                                    this.textOauthLoyaltyDescription.visibility = View.GONE
                                }
                            }
                        } else {
                            // When logged out, only login is shown, and the description shows the
                            // feature's reasonText or is hidden when that is null.
                            binding?.apply {
                                buttonOauthLoyaltyLogout.visibility = View.GONE
                                buttonOauthLoyaltyLogin.visibility = View.VISIBLE
                                feature.reasonText?.let {
                                    textOauthLoyaltyDescription.text = it
                                    textOauthLoyaltyDescription.visibility = View.VISIBLE
                                } ?: run {
                                    this.textOauthLoyaltyDescription.visibility = View.GONE
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding views after they are destroyed.
        binding = null
    }
}
