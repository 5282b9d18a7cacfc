/*
 * A preference that stores an integer picked with a seek bar in its own layout. The constructors
 * read max, min and step size from XML attributes that point to integer resources. When the view
 * is bound, the bar takes the max and current progress and reports moves back here. Moves made by
 * the user are snapped to the step, raised to min and passed to setValue, which persists the
 * value, notifies listeners and shows it as the summary.
 */
package com.common.view

import android.content.Context
import android.content.res.TypedArray
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import com.NL4Better.R
import com.ralvenix.utils.DebugLog

class SeekBarPreference : Preference, SeekBar.OnSeekBarChangeListener
{
    // Set only in onBindView, so it stays null until the view is bound.
    private var seekBar: SeekBar? = null
    
    // Default Values depending on xml Attribute Value (R.integer) pointing to integer value file in values
    private var progress: Int = 0
    private var max: Int = 0
    private var min: Int = 0
    // Used as a divisor in onProgressChanged, so it must not be zero.
    private var stepSize: Int = 0
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        layoutResource = R.layout.seekbar_preference
        loadAttributes(context, attrs)
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
        layoutResource = R.layout.seekbar_preference
        loadAttributes(context, attrs)
    }
    
    private fun loadAttributes(context: Context, attrs: AttributeSet)
    {
        // Each attribute must reference an integer resource rather than hold a literal, because
        // getInteger resolves the id; an absent attribute falls back to a default resource.
        val maxResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                                    "max",
                                                    R.integer.pref_default_int_value)
        val minResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                                                    "min",
                                                    R.integer.pref_default_int_value)
        val stepSizeResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto",
                                                    "stepSize",
                                                    R.integer.pref_seekbar_step_default_int_value)
        
        max = context.resources.getInteger(maxResId)
        min = context.resources.getInteger(minResId)
        stepSize = context.resources.getInteger(stepSizeResId)
        
        DebugLog.log("Attribute", "max = $max")
        DebugLog.log("Attribute", "min = $min")
        DebugLog.log("Attribute", "step = $stepSize")
    }
    
    // Persists before comparing, and calls notifyChanged only when the value differs from the
    // stored progress.
    private fun setValue(value: Int)
    {
        var newValue = value
        
        if (shouldPersist())
        {
            persistInt(newValue)
        }
        
        if (newValue != progress)
        {
            progress = newValue
            notifyChanged()
        }
        
        summary = progress.toString()
    }
    
    override fun onBindView(view: View)
    {
        super.onBindView(view)
        
        this.seekBar = view.findViewById<SeekBar>(R.id.seekbar)
        
        this.seekBar!!.max = max
        this.seekBar!!.progress = progress
        this.seekBar!!.setOnSeekBarChangeListener(this)
    }
    
    // Reads the XML default as an int, or 0 if it is absent.
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any
    {
        return a.getInt(index, 0)
    }
    
    override fun onProgressChanged(seekBar: SeekBar, newProgress: Int, fromUser: Boolean)
    {
        if (fromUser)
        {
            // Integer division rounds down to a step multiple: with a step of 5, a progress of 17
            // gives 15.
            var value = (newProgress / stepSize) * stepSize
            
            // Clamped to the minimum: with min 10, a snapped value of 5 becomes 10.
            if (value <= min)
            {
                value = min
            }
            
            setValue(value)
        }
    }
    
    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?)
    {
        var newValue = defaultValue
        
        if (restoreValue)
        {
            // The persisted value wins, and the current progress is the fallback when nothing is
            // stored.
            newValue = getPersistedInt(progress)
        }
        
        setValue(newValue as Int)
    }
    
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
