function hello() {
    return "-|Hello|-";
}
