/*
 * Holds one node of a captured view tree. Each node stores the Android View, its frame and
 * properties as JSON, an optional bitmap or on-disk URI for its image, and its original and
 * visible rectangles. It also links to its parent and child nodes. The class only stores values,
 * so whatever builds the tree must keep the parent link, the child list and the hasChildren and
 * isRoot flags consistent, because addNode and the setters never update one another.
 */
package com.instabug.bug.screenshot.viewhierarchy;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

public class ViewHierarchy {

    private String id;
    private JSONObject frame;
    private String type;
    private View view;
    private JSONObject properties;
    private Bitmap image;
    private Uri imageUriOnDisk;
    /**
     * Set separately from addNode, so the tree links both ways only if the caller sets both
     * directions.
     */
    private ViewHierarchy parent;
    /**
     * Stored as given. It is not worked out from whether nodes is empty.
     */
    private boolean hasChildren;
    private boolean isRoot;
    private Rect originalRect;
    private Rect visibleRect;
    private String iconIdentifier;


    /**
     * Stays 1 unless setScale is called.
     */
    private int scale = 1;
    /**
     * Starts empty and is never replaced. getNodes returns this same list, so changes made through
     * the returned list change this node's children.
     */
    private ArrayList<ViewHierarchy> nodes = new ArrayList<>();


    public JSONObject getFrame() {
        return frame;
    }

    public String getIconIdentifier() {
        return iconIdentifier;
    }

    public String getId() {
        return id;
    }

    public Bitmap getImage() {
        return image;
    }

    public Uri getImageUriOnDisk() {
        return imageUriOnDisk;
    }

    public ArrayList<ViewHierarchy> getNodes() {
        return nodes;
    }

    public Rect getOriginalRect() {
        return originalRect;
    }

    public ViewHierarchy getParent() {
        return parent;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public int getScale() {
        return scale;
    }

    public String getType() {
        return type;
    }

    public View getView() {
        return view;
    }

    public Rect getVisibleRect() {
        return visibleRect;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void addNode(ViewHierarchy node) {
        nodes.add(node);
    }

    /**
     * Drops only the in-memory bitmap. imageUriOnDisk is left as it was, so the image can still be
     * reached through the URI if one was set.
     */
    public void removeImage() {
        image = null;
    }

    public void setFrame(JSONObject frame) {
        this.frame = frame;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public void setIconIdentifier(String iconIdentifier) {
        this.iconIdentifier = iconIdentifier;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageUriOnDisk(Uri imageUriOnDisk) {
        this.imageUriOnDisk = imageUriOnDisk;
    }

    public void setOriginalRect(Rect originalRect) {
        this.originalRect = originalRect;
    }

    public void setParent(ViewHierarchy parent) {
        this.parent = parent;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public void setRoot(boolean root) {
        isRoot = root;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setVisibleRect(Rect visibleRect) {
        this.visibleRect = visibleRect;
    }
}
