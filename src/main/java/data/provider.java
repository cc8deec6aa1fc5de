/*
 * An empty public class whose only member is a no-argument constructor.
 */
package data;

public class provider {

	public provider() {
	}

}
