public final class EmptyHolder {

	EmptyHolder(){}
}
