function greet(name) {
    var greeting = "hello ";
    return greeting + name;
}
