import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds one image resource loaded for several size keys, with one key selected.
 */

public final class SizedImage {
	private Vector sizes = new Vector();
	private Vector images2 = new Vector();

	private SizeKey size;
	private Image image;
	private String path;

	public SizedImage(String path, int key, int key2){
		this.path = path;
		loadSize(key,key2);
		}

	private void loadSize(int key1, int key2){
		this.size = new SizeKey(key1,key2);
		this.image = loadImage(path,size);

		this.sizes.addElement(size);
		this.images2.addElement(image);
 	}
 	
 	public final Image getImage(){
 		return image;
 	}
 	
 	/** Based on the size key's hashcode. */
 	public final int hashCode(){
 		return 0x55+(size!=null?size.hashCode():0);
 	}
 	
 	public final boolean equals(Object sz){
 		return sz.equals(size);
 	}

 	
 	public final void setSize(int s1, int s2){
 		SizeKey sz = new SizeKey(s1,s2);
 		if(!this.sizes.contains(sz)){
 			try {
				loadSize(s1,s2);
			} catch (Exception e) {
				e.printStackTrace();
			}
 		}
 		if(!size.equals(sz)){
 			size = sz;
 			image = (Image)images2.elementAt(sizes.indexOf(sz));
 		}
 	}

 	private static Image loadImage(String path, SizeKey size){
 		byte[] data = null;

 		try {
			data = ScreenPainter.readResource(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(size.getWidth()>=0||size.getHeight()>=0){
			data = PngPaletteEmbedder.embedPayload(data,size.getWidth()&0xffffff,size.getHeight()&0xffffff);
		}

		if(data==null){
			return null;
		} else {
			return Image.createImage(data, 0, data.length);
		}
 	}
}
