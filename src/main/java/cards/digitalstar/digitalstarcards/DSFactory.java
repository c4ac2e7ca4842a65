package cards.digitalstar.digitalstarcards;

/**
 * Public access point to the package-private manager.
 */
public class DSFactory 
{
    /**
     * Not instantiable; only the static accessor is used.
     */
    private DSFactory(){}

    public static DSCards getDSCards()
    {
        return DSManager.getDSCards();
    }
}
