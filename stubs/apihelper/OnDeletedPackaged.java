// Stand-in for apihelper's silent-install helper (served by no registry): the uninstall result callback.
package apihelper;

public interface OnDeletedPackaged {
    void packageDeleted(String packageName, int returnCode);
}
