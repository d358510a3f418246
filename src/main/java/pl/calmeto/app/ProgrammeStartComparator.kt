package pl.calmeto.app

class ProgrammeStartComparator : Comparator<Programme> {
    /**
     * Ascending by start; equal starts give 0, so stable sorts keep input order.
     */
    override fun compare(a: Programme, b: Programme) = compareValues(a.start, b.start)
}
