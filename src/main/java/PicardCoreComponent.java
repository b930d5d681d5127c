/*
 * One of the components to install.
 */
public class PicardCoreComponent extends PicardInstallableComponent {

    /*
     * Is this a required component.
     */
    public boolean isRequiredComponent() {
        // Returns true unconditionally, so this component is always required.
        return true;
    }

    /*
     * Name of this component.
     */
    public String getName() {
        return "Core";
    }

    /*
     * Name of the program installed in this component.
     */
    public String getTitle() {
        return PicardResources.CoreComponentName;
    }

    /*
     * Description of the programs installed in this component.
     */
    public String getDescription() {
        return PicardResources.CoreComponentDescription;
    }

    /*
     * Installation size of this component.
     */
    public int getSize() {
        // Fixed size figure, the same on every platform.
        return 6000;
    }

}
