public class EmptyMarker2 {
}
