package activity;

import java.util.ArrayList;

/**
 * Wraps the information about an activity and its images
 */
public class ActivityWithImages extends ActivityInfo {

	private ArrayList images = new ArrayList();

	public void addImage(ActivityImage image) {
		images.add(image);
	}

	public int getImageCount() {
		return images.size();
	}

	/**
	 * Returns the live list, so changes made by the caller change this object.
	 */
	public ArrayList getImages() {
		return images;
	}

}
