/**
 * A size specification used by {@link SizedImage}.
 */

public final class SizeKey {
	/** Image width. */
	private int w;

	/** Image height. */
	private int h;

	public SizeKey(int key1, int key2){
		w = key1;
		h = key2;
 	}
 	
 	public final int hashCode(){
 		return (0x245 + w) * 0x53 + h;
 	}
 	
 	public final boolean equals(Object sk){
 		return ((SizeKey)sk).w == w && ((SizeKey)sk).h == h;
 	}
 	
 	public final int getWidth(){
 		return w;
 	}
 	
 	public final int getHeight(){
 		return h;
 	}
}
