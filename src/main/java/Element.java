/*
 * One page element: a form control, a select, a go task, a card marker or a favourites row.
 */
public final class Element
{
}
