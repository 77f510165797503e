function add(first, second) {
    var total = first + second;
    return total;
}
