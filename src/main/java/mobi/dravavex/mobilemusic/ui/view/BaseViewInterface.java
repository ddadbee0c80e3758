/*
 * Callbacks a view provides for loading data from a URL and for adding and removing listeners.
 */
package mobi.dravavex.mobilemusic.ui.view;

public interface BaseViewInterface {
	
	void getDataFromURL(int httpReqType);

	void addListner();
	void removeListner();
	
	void setURL(String URL);

}
