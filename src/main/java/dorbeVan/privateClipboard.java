/*
 * Keeps one in-process object in a single eagerly created shared instance; setContent replaces it
 * and getContent returns it.
 */
package dorbeVan;

public class privateClipboard {

	private static final privateClipboard INSTANCE = new privateClipboard();
	private Object content = null;
	
	private privateClipboard(){
		//Nothing to do.
	}
	
	public static privateClipboard getInstance(){
		return INSTANCE;
	}
	
	public void setContent(Object newContent){
		content = newContent;
	}
	
	public Object getContent(){
		return content;
	}	
}
