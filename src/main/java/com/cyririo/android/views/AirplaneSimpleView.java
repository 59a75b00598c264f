/*
 * Compound view that inflates a layout holding an AirplaneSurface inside a ScrollView, an arrow
 * overlay and a spinning loading image. Callers set an AirplaneType first, then choose an area by
 * name, which pushes that area's parts to the surface; highlighting and the error map read the
 * type and active area, so they depend on that order. Listener setters forward to the surface, and
 * scrolling goes to the inner ScrollView.
 */
package com.cyririo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyririo.android.R;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.util.Log;

public class AirplaneSimpleView extends LinearLayout {

    private ImageView loadingAnimation;

    private static final String TAG = "AirplaneView";

    private AirplaneSurface airplaneSurface;
    private ImageView airplaneArrowOverlay;
    private AirplaneType type;

    // When set, the surface shows only the parts in that area.
    private AirplaneArea activeArea;

    private ScrollView container;

    public AirplaneSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout is attached to this view, so the findViewById calls below can resolve its
        // children; the spinner starts at once and runs until stopLoading.
        LayoutInflater.from(context).inflate(R.layout.airplane_view, this);
        setAirplaneSurface((AirplaneSurface)findViewById(R.id.airplaneSurface));
        airplaneArrowOverlay = (ImageView)findViewById(R.id.arrowOverlay);
        loadingAnimation = (ImageView)findViewById(R.id.loadingAnimation);

        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
        loadingAnimation.startAnimation(rotation);

        container = (ScrollView)findViewById(R.id.airplaneSurfaceContainer);
    }

    public void stopLoading() {
        // Clearing the animation and hiding the image stops the spinner, both after loading and on
        // error.
        loadingAnimation.setAnimation(null);
        loadingAnimation.setVisibility(GONE);
    }

    public void setErrorAirplaneMap() {
        getAirplaneSurface().setBackgroundColor(getResources().getColor(R.color.cyririoBorderGray));
        stopLoading();
        // Reads type, so setAirplaneType must have been called first or this throws.
        Log.d(TAG, "Set error map for tail number: " + type.getTailNumberId());
    }

    /**
     * Sets the type of the drawn airplane.
     */
    public void setAirplaneType(AirplaneType type) {
        this.type = type;
    }

    public AirplaneType getAirplaneType() { return type; }

    /**
     * Sets one of the areas defined in the current set {@link AirplaneType}
     * to be the active area that will display.
     */
    public void setActiveAreaName(String name) {
        // The active area and the surface's parts are cleared first, so an unknown name leaves
        // nothing shown; matching ignores case, the first matching area wins, and type must
        // already be set.
        activeArea = null;

        getAirplaneSurface().setParts(null);

        for(AirplaneArea area : type.getAreas()) {
            if(area.getName().equalsIgnoreCase(name)) {
                activeArea = area;
                getAirplaneSurface().setParts(area.getParts());
                break;
            }
        }
    }

    public AirplaneArea getActiveArea() {
        return activeArea;
    }

    public void setOnPartClickedListener(AirplanePartClickedListener airplanePartClickedListener) {
        getAirplaneSurface().setOnPartClickedListener(airplanePartClickedListener);
        // Setting even an empty click listener marks the surface clickable; the part callback
        // itself is held by the surface.
        getAirplaneSurface().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void setOnPartOnLongClickedListener(AirplanePartLongClickListener airplanePartLongClickListener) {
        getAirplaneSurface().setPartLongClickListener(airplanePartLongClickListener);
        // The long-click listener likewise marks the surface long-clickable, and returning false
        // leaves the event unconsumed.
        getAirplaneSurface().setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    public void highlightAirplanePart(int partId) {
        // Needs an active area, or this throws. Only the first part with the id is flagged and
        // earlier highlights stay on; invalidate() asks the surface to redraw.
        for (AirplanePart part : getActiveArea().getParts()) {

            if(part.getId() == partId) {
                Log.i("SPRING", "Highlighting part with id: " + partId + ", at " + part.getImageRect());

                part.setHighlighted(true);

                getAirplaneSurface().invalidate();
                break;
            }
        }
    }

    public ImageView getAirplaneArrowOverlay() {
        return airplaneArrowOverlay;
    }

    public void setAirplaneArrowOverlayResource(int id) { airplaneArrowOverlay.setImageResource(id); }

    public void setAirplaneArrowOverlayBitmap(Bitmap bitmap) { airplaneArrowOverlay.setImageBitmap(bitmap); }

    public void setTaskDirection(UserTask.TaskDirection direction) {
        // Undefined and NoArrow hide the overlay; every other direction shows it with its own
        // arrow drawable. A null direction throws.
        switch (direction) {
            case Undefined:
            case NoArrow:
                airplaneArrowOverlay.setVisibility(GONE);
                break;
            case Down:
                airplaneArrowOverlay.setVisibility(VISIBLE);
                airplaneArrowOverlay.setImageResource(R.drawable.airplane_view_arrow_down);
                break;
            case Up:
                airplaneArrowOverlay.setVisibility(VISIBLE);
                airplaneArrowOverlay.setImageResource(R.drawable.airplane_view_arrow_up);
                break;
            case LeftDownRightUp:
                airplaneArrowOverlay.setVisibility(VISIBLE);
                airplaneArrowOverlay.setImageResource(R.drawable.airplane_view_arrow_down_up);
                break;
            case LeftUpRightDown:
                airplaneArrowOverlay.setVisibility(VISIBLE);
                airplaneArrowOverlay.setImageResource(R.drawable.airplane_view_arrow_up_down);
                break;
        }
    }

    public void clearMemory() {
        airplaneSurface.setImageBitmap(null);
        // Dropping the surface bitmap lets it be reclaimed; System.gc() is only a request to the
        // runtime.
        System.gc();
    }

    public AirplaneSurface getAirplaneSurface() {
        return airplaneSurface;
    }

    public void setAirplaneSurface(AirplaneSurface airplaneSurface) {
        this.airplaneSurface = airplaneSurface;
    }

    public void setPressEnabled(boolean enabled) { airplaneSurface.setPressEnabled(enabled); }

    public void scroll(int pixelsX) {
        // pixelsX is applied to the vertical axis; positive values scroll the container further
        // down.
        container.scrollBy(0, pixelsX);
    }

    public int getScrollPosition(){
        // Returns the vertical offset in pixels, the same axis that scroll() changes.
        return this.container.getScrollY();
    }
}
