// Stand-in for a library's name-keyed mergeable group, used only by an unreachable library fragment
// (ReadingCardSupport.mergeGroupsByName).
package grouping;

public class Group {
    public void merge(Group other) {
    }
}
