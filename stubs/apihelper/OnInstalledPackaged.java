// Stand-in for apihelper's silent-install helper (served by no registry): the install result callback.
package apihelper;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
