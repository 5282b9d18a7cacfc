/*
 * Shows nearby profiles in a two-column grid that loads page by page from the server, and lets the
 * user undo recent like or dislike choices. When the view is created, setupViews wires the
 * adapter, the scroll-based pagination, the rewind button and a LocationHelper, and starts
 * location updates if permission is already held. The first location fix is saved to prefs and
 * posted to the server, and a successful reply loads page 1 and calls
 * MainActivity.requestAppSettings. Scrolling the outer NestedScrollView to its exact bottom loads
 * further pages while isLoading is false and hasMore is true. Cards returned through
 * handleLikeResult are pushed onto profiles, and a successful rewind puts the top entry back at
 * the front of the grid.
 */
package com.ralvenix.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NL4Better.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.ralvenix.MainActivity
import com.ralvenix.ProfileDetailActivity
import com.ralvenix.SubscriptionActivity
import com.ralvenix.ViewIdResources
import com.ralvenix.adapters.DiscoverAdapter
import com.ralvenix.objects.ProfileRes
import com.ralvenix.objects.Res
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.DialogUtils
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.getBooleanPref
import com.ralvenix.utils.getStringPref
import com.ralvenix.utils.gone
import com.ralvenix.utils.setPref
import com.ralvenix.utils.startNewActivity
import com.ralvenix.utils.startNewActivityForResult
import com.ralvenix.utils.visible
import androidx.core.view.ViewCompat
import com.location.helper.LocationHelper
import com.location.helper.LocationHelperListener

class DiscoverFragment : BaseFragment() {
  /**
   * Found by the scroll listener on the first scroll event and reused after that; onDestroyView
   * clears it so a recreated view's list is looked up again.
   */
  private var paginatedRecyclerView: RecyclerView? = null
  /**
   * Stays true until the first non-null location arrives, so only that first fix sends nearby
   * profiles; later fixes only update the saved coordinates, unless sending the first one failed.
   */
  var locationPending = true

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.frag_discover, container, false)
  }

  override fun onDestroyView() {
    paginatedRecyclerView = null
    locationHelper?.stopLocationUpdates()
    super.onDestroyView()
  }

  private var locationHelper: LocationHelper? = null
  /**
   * Number of the last page requested; loadNextPage increments it before sending, so the first
   * request sends 1, and nothing in this class resets it.
   */
  private var page = 0;

  lateinit var adapter: DiscoverAdapter


  /**
   * Sets isLoading before the request so the scroll listener cannot start a second page while this
   * one is in flight; ProfilesCallback.hideProgress clears it again. Page 1 shows no footer
   * spinner (progressBar2), and hideProgress hides both progress bars.
   */
  private fun loadNextPage() {
    try {
      isLoading = true
      page++
      // loader
      if (page != 1) {
        requireView().findViewById<ProgressBar>(ViewIdResources.progressBar2).visible()
      }

      val builder = RequestParams.buildFormBody(requireActivity())
      builder.add("page", page.toString() + "")

      val call = RequestHelper.factory.createPostRequest(
        requireActivity(), builder.build(),
        ApiUrls.INSTANCE.getDiscoverUrl()
      )
      call.enqueue(ProfilesCallback(requireActivity()))

    } catch (e1: Exception) {
      e1.printStackTrace()
    }

  }

  private fun setupViews() {
    // Two columns, so profile cards fill the grid two per row.
    layoutManager = GridLayoutManager(activity, 2)
    requireView().findViewById<RecyclerView>(ViewIdResources.mRecyclerView)
      .setLayoutManager(layoutManager)

    // A view made again keeps the profiles already loaded.
    if (!::adapter.isInitialized) adapter = DiscoverAdapter(requireActivity())
    requireView().findViewById<RecyclerView>(ViewIdResources.mRecyclerView)
      .setAdapter(adapter)
    adapter.setListener(object : DiscoverAdapter.DiscoverListener {
      override fun onCardClick(position: Int) {
        val res = adapter.getItem(position)
        val intent = Intent(activity, ProfileDetailActivity::class.java)

        // The profile travels as JSON, and "pos" goes with it so the returned intent can name the
        // card; handleLikeResult reads that same "pos" extra.
        intent.putExtra("data", Gson().toJson(res))
        intent.putExtra("pos", position)

        requireActivity().startNewActivityForResult(intent, 555)
      }

      override fun onVerifiedClick(position: Int) {
        val res = adapter.getItem(position)
        // Only the string "1" counts as verified; any other value ignores the tap.
        if (res.isProfilePictureVerified == "1")
          showVerifiedDialog()
      }

    })
    setupPagination()
    setupRewindButton()

    // If permission is already granted, updates start at once; otherwise the system prompt uses
    // request code 9999, which onRequestPermissionsResult answers.
    requireView().findViewById<MaterialButton>(ViewIdResources.btnAllow).setOnClickListener {
      if (AppUtils.hasPermissions(requireActivity(), locationPermissions))
        startLocationUpdates()
      else ActivityCompat.requestPermissions(
        requireActivity(),
        locationPermissions, 9999
      )

    }
    // A cancelled location request shows the llLocation panel again, and a location turned on
    // hides it.
    locationHelper = LocationHelper(activity, false,
      object : LocationHelperListener {
        override fun onLocationChanged(location: Location?) {
          if (location == null) return
          try {
            val value = Gson().toJson(location)
            DebugLog.log("location", value)
            DebugLog.log("latitude", "" + location.getLatitude())
            DebugLog.log("longitude", "" + location.getLongitude())
            requireActivity().setPref("latitude", "" + location.getLatitude())
            requireActivity().setPref("longitude", "" + location.getLongitude())
            // The first fix triggers updateLocation, whose success then loads page 1.
            if (locationPending) {
              locationPending = false
              updateLocation()
            }
          } catch (e1: Exception) {
            e1.printStackTrace()
          }
        }

        override fun onLocationCancelled() {
          DebugLog.log("location", "locationCancelled")
          requireView().findViewById<LinearLayout>(ViewIdResources.llLocation).visible()
        }

        override fun onLocationOn() {
          DebugLog.log("location", "locationOn")
          requireView().findViewById<LinearLayout>(ViewIdResources.llLocation).gone()
        }

      })
    // Runs last because startLocationUpdates goes through locationHelper?, which would do nothing
    // before the helper above is created.
    checkLocationPermission()
  }

  private fun setupPagination() {
    val mNestedScrollView = requireView().findViewById<NestedScrollView>(ViewIdResources.mNestedScrollView)
    val mRecyclerView = requireView().findViewById<RecyclerView>(ViewIdResources.mRecyclerView)
    setupScrollListener(mNestedScrollView, mRecyclerView) {
      loadNextPage()
    }

  }

  /**
   * showLoader here is paired with dismissLoader in RewindCallback.hideProgress.
   */
  private fun rewindProfile(profileId: String) {
    try {
      showLoader()
      val builder = RequestParams.buildFormBody(requireActivity())
      builder.add("profileId", profileId)

      val call = RequestHelper.factory.createPostRequest(
        requireActivity(), builder.build(),
        ApiUrls.INSTANCE.getRevertLikeUrl()
      )
      call.enqueue(RewindCallback(requireActivity()))

    } catch (e1: Exception) {
      e1.printStackTrace()
    }

  }

  private fun setupRewindButton() {

    requireView().findViewById<FloatingActionButton>(ViewIdResources.fabRewind).setOnClickListener {
      // The first tap only shows the intro dialog; once the pref is set, each tap rewinds
      // profiles[0], and an empty stack makes the tap do nothing.
      if (requireActivity().getBooleanPref("is_rewind_intro_completed", false)) {
        if (profiles?.isNotEmpty() == true) {
          rewindProfile(profiles[0].id)
        }
      } else {
        showRewindDialog()
      }
    }
  }

  /**
   * Stack of cards the user acted on, newest at index 0; RewindCallback pops from the same end.
   */
  val profiles = ArrayList<ProfileRes.Response>()

  /**
   * Reads the coordinates that onLocationChanged saved to prefs just before calling this.
   */
  private fun updateLocation() {
    try {
      val builder = RequestParams.buildFormBody(requireActivity())
      builder.add("latitude", requireActivity().getStringPref("latitude"))
      builder.add("longitude", requireActivity().getStringPref("longitude"))
      // fixed test coordinates while debugging
      if (DebugLog.isEnabled()) {
        builder.add("latitude", "12.3456789")
        builder.add("longitude", "45.6789012")
      }
      val call = RequestHelper.factory.createPostRequest(
        requireActivity(), builder.build(),
        ApiUrls.INSTANCE.getUpdateLocationUrl()
      )
      call.enqueue(UpdateLocationCallback(requireActivity()))

    } catch (e1: Exception) {
      e1.printStackTrace()
    }

  }

  /**
   * Only resultCode is passed to the location helper; requestCode is not checked here.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    locationHelper?.onActivityResult(resultCode)
  }

  fun handleLikeResult(data: Intent?) {
    // When the removed card was the last one, the placeholder text is shown over the empty grid.
    if (data!!.hasExtra("isLike")) {
      // Read the item before removing it; after removal the position points at the next card.
      // The newest choice goes first, so rewind restores profiles[0], the last one made.
      profiles.add(0, adapter.getItem(data.getIntExtra("pos", -1)))
      adapter.removeItem(data.getIntExtra("pos", -1))
      if (adapter.itemCount == 0) {
        requireView().findViewById<TextView>(ViewIdResources.tvPlaceholderText).visible()
      }
    }
  }

  fun showVerifiedDialog() {
    var dialog =
      MaterialAlertDialogBuilder(requireActivity()).setTitle("Verified Profile").setMessage("This profile passed the catfishing test. ")
        .setPositiveButton(
          "Ok",
          NoOpClickListener
        ).create()
    dialog.show()
  }

  /**
   * Does nothing until setupViews has created locationHelper.
   */
  fun startLocationUpdates() {
    locationHelper?.startLocationUpdates()
  }

  /**
   * Stops updates again when the fragment itself is destroyed, after onDestroyView has already
   * done the same.
   */
  override fun onDestroy() {
    locationHelper?.let {
      locationHelper?.stopLocationUpdates()
    }
    super.onDestroy()
  }


  val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<String>,
    grantResults: IntArray
  ) {
    // Acts only on request 9999 with a non-empty result. A grant hides the panel and starts
    // updates. A denial that still allows a rationale offers Retry, which asks again. A denial
    // without one, as after the user picks don't ask again, offers a button to the app's system
    // settings screen.
    if (requestCode == 9999 && grantResults.isNotEmpty()) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        requireView().findViewById<LinearLayout>(ViewIdResources.llLocation).gone()
        startLocationUpdates()
      } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
          DialogUtils.INSTANCE.showConfirmDialog(
            requireActivity(), getString(R.string.permission_required),
            getString(R.string.permission_message), getString(R.string.retry),
            getString(R.string.cancel), View.OnClickListener {
              ActivityCompat.requestPermissions(
                requireActivity(),
                permissions, 9999
              )
            }, null, true)
        } else {
          DialogUtils.INSTANCE.showConfirmDialog(
            requireActivity(), getString(R.string.permission_required),
            getString(R.string.permission_setting), getString(R.string.go_to_setting),
            getString(R.string.cancel), View.OnClickListener {
              val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireActivity().getPackageName(), null)
              )
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              startActivity(intent)
            }, null, true)
        }
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews()

  }

  /**
   * Without permission, llLocation stays as laid out and waits for btnAllow.
   */
  private fun checkLocationPermission() {
    if (AppUtils.hasPermissions(requireActivity(), locationPermissions)) {
      requireView().findViewById<LinearLayout>(ViewIdResources.llLocation).gone()
      startLocationUpdates()
    }
  }

  lateinit var layoutManager: GridLayoutManager
  /**
   * Either button marks the intro as completed, so later rewind taps skip this dialog; only Rewind
   * also restores profiles[0]. Back and outside touches are disabled so one of the two must be
   * chosen.
   */
  fun showRewindDialog() {
    var dialog =
      MaterialAlertDialogBuilder(requireActivity()).setTitle("Rewind?").setCancelable(false)
        .setMessage("Accidentally Like or Dislike someone? Just rewind using this button.")
        .setPositiveButton("Rewind") { dialog, which ->
          requireActivity().setPref("is_rewind_intro_completed", true)
          if (profiles?.isNotEmpty() == true) {
            rewindProfile(profiles[0].id)
          }
        }
        .setNegativeButton("Cancel") { dialog, which ->
          requireActivity().setPref("is_rewind_intro_completed", true)
        }
        .create()
    dialog.show()
    dialog.setCanceledOnTouchOutside(false)
  }

  /**
   * Shown when the rewind request comes back with success other than 1.
   */
  fun showSubscriptionDialog() {
    var dialog =
      MaterialAlertDialogBuilder(requireActivity()).setTitle("Subscription")
        .setMessage("Your daily rewinds exhausted.\nGet unlimited rewinds with ExampleApp subscription.")
        .setPositiveButton("Subscribe") { dialog, which ->
          val intent = Intent(activity, SubscriptionActivity::class.java)
          requireActivity().startNewActivity(intent)
        }
        .setNegativeButton("Cancel", null)
        .create()
    dialog.show()
  }

  /**
   * These two gate pagination: isLoading blocks overlapping requests, and hasMore stops paging for
   * good once this class sets it false, since nothing here sets it back to true.
   */
  var isLoading = false
  var hasMore = true

  // Calls paginationCallback when the nested scroll view reaches the bottom of the list
  private fun setupScrollListener(
    nestedScrollView: NestedScrollView,
    recycle: RecyclerView,
    paginationCallback: () -> Unit
  ) {
    // With nested scrolling off, the outer NestedScrollView does the scrolling, so its scroll
    // position is what the listener measures.
    ViewCompat.setNestedScrollingEnabled(recycle, false)
    nestedScrollView.viewTreeObserver?.addOnScrollChangedListener({
      DebugLog.log("scroll", "scroll")
      if (paginatedRecyclerView == null) {
        // Searches only the direct children of the scroll view's single child, matching the list
        // by view id.
        val holder = nestedScrollView.getChildAt(0) as ViewGroup
        for (i in 0 until holder.childCount) {
          if (holder.getChildAt(i).id == recycle.id) {
            paginatedRecyclerView = holder.getChildAt(i) as RecyclerView
            DebugLog.log("paginatedRV", "find")
            break
          }
        }
      }
      val recyclerView = paginatedRecyclerView
      if (recyclerView != null && !isLoading && hasMore) {
        // Distance from the visible bottom to the list's bottom. Example: list bottom 2400, scroll
        // view height 1800, scrollY 600 gives 0 and loads a page; at scrollY 599 it is 1 and
        // nothing happens, so only an exact 0 triggers.
        val bottomDetector: Int =
          recyclerView.bottom - (nestedScrollView.height + nestedScrollView.scrollY)
        if (bottomDetector == 0) {
          paginationCallback.invoke()
        }
      }
    })
  }

  /**
   * Handles one page reply: appends profiles, and ends paging on an error, an empty page or a
   * reply with success other than 1.
   */
  inner class ProfilesCallback(context: Activity) : ApiCallback(context) {

    /**
     * An error stops paging and shows the location panel.
     */
    override fun onError(response: String) {
      hasMore = false
      // view may be null if the reply arrives after the view is gone, so each view lookup is
      // checked first.
      if (view?.findViewById<ProgressBar>(ViewIdResources.progressBar) != null) {
        requireView().findViewById<ProgressBar>(ViewIdResources.progressBar).gone()
      }

      if (view?.findViewById<LinearLayout>(ViewIdResources.llLocation) != null) {
        requireView().findViewById<LinearLayout>(ViewIdResources.llLocation).visible()
      }
    }

    override fun hideProgress() {
      isLoading = false
      if (view?.findViewById<ProgressBar>(ViewIdResources.progressBar) != null) {
        requireView().findViewById<ProgressBar>(ViewIdResources.progressBar).gone()
      }
      if (view?.findViewById<ProgressBar>(ViewIdResources.progressBar2) != null) {
        requireView().findViewById<ProgressBar>(ViewIdResources.progressBar2).gone()
      }

    }

    override fun onSuccess(body: String) {
      try {
        if (body.length > 0) {

          val res = Gson().fromJson(body, ProfileRes::class.java)
          // On success the placeholder is hidden and rewind shown even when the page was empty. On
          // failure the placeholder appears only if the grid holds nothing.
          if (res.success == 1) {
            if (res.response.isNotEmpty()) {
              adapter.addItems(res.response)
            } else {
              hasMore = false
            }
            // show hide place
            if (view?.findViewById<TextView>(ViewIdResources.tvPlaceholderText) != null) {
              requireView().findViewById<TextView>(ViewIdResources.tvPlaceholderText).gone()
              requireView().findViewById<FloatingActionButton>(ViewIdResources.fabRewind).visible()
            }

          } else {
            hasMore = false
            if (adapter.itemCount == 0) {
              // show hide place
              if (view?.findViewById<TextView>(ViewIdResources.tvPlaceholderText) != null) {
                requireView().findViewById<TextView>(ViewIdResources.tvPlaceholderText).visible()
                requireView().findViewById<FloatingActionButton>(ViewIdResources.fabRewind).gone()
              }
            }
          }
        }
      } catch (e1: Exception) {
        e1.printStackTrace()
      }

    }


  }
  /**
   * Handles the rewind reply: success puts profiles[0] back at the front of the grid, and any
   * other success value offers the subscription.
   */
  inner class RewindCallback(context: Activity) : ApiCallback(context) {

    /**
     * An error leaves profiles unchanged, so the same card can be rewound later.
     */
    override fun onError(response: String) {
    }

    override fun hideProgress() {
      dismissLoader()
    }

    override fun onSuccess(body: String) {
      try {
        if (body.length > 0) {

          val res = Gson().fromJson(body, Res::class.java)
          if (res.success == 1) {
            requireView().findViewById<TextView>(ViewIdResources.tvPlaceholderText).gone()
            requireView().findViewById<FloatingActionButton>(ViewIdResources.fabRewind).visible()
            // The card is prepended first and popped after, so the next rewind reaches the choice
            // made before it.
            val model = profiles[0]
            adapter?.prependItem(model)
            profiles?.removeAt(0)
          } else {
            showSubscriptionDialog()
          }
        }
      } catch (e1: Exception) {
        e1.printStackTrace()
      }

    }


  }
  /**
   * Handles the location upload; its success is what starts the first page load.
   */
  inner class UpdateLocationCallback(context: Activity) : ApiCallback(context) {

    override fun onError(response: String) {
      // Reopens locationPending so the next location fix posts the coordinates again.
      locationPending = true
    }

    override fun hideProgress() {
    }

    override fun onSuccess(body: String) {
      try {
        if (body.length > 0) {
          // A reply with success other than 1 leaves locationPending false, so later fixes only
          // update prefs and no page loads from here.
          if (Gson().fromJson(body, Res::class.java).success == 1) {
            loadNextPage()
            (getActivity() as MainActivity).requestAppSettings()
          }
        }
      } catch (e1: Exception) {
        e1.printStackTrace()
      }

    }


  }


}
