/*
 * Empty class with no fields or methods, holding no state.
 */
package milero.activity.capture;

public class AssistPanoramaControl {
}
