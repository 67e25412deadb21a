
# Body of the Unix form handler. Publish writes "#!" and the Perl path, then $STORAGEDIR, then this.
# Hidden inputs: success and error pages, the number of fields, the output file name, and
# "<k>a" = TRUE for each field k that is required. Fields are named 1, 2, ...
my $query = '';
if (($ENV{'REQUEST_METHOD'} || '') eq 'POST') {
    read(STDIN, $query, $ENV{'CONTENT_LENGTH'} || 0);
} else {
    $query = $ENV{'QUERY_STRING'} || '';
}

my %form;
foreach my $pair (split(/[&;]/, $query)) {
    my ($name, $value) = map { defined $_ ? $_ : '' } split(/=/, $pair, 2);
    foreach ($name, $value) {
        tr/+/ /;
        s/%([0-9A-Fa-f]{2})/chr(hex($1))/ge;
    }
    $form{$name} = $value;
}

my $fields = $form{'fields'} || 0;
foreach my $k (1 .. $fields) {
    if (($form{$k . 'a'} || '') eq 'TRUE' && (!defined $form{$k} || $form{$k} eq '')) {
        print "Location: $form{'error'}\n\n";
        exit 0;
    }
}

# One line per posted form: the fields' values, tab-separated.
my @values = map { my $v = defined $form{$_} ? $form{$_} : ''; $v =~ s/[\t\r\n]+/ /g; $v } (1 .. $fields);
open(my $out, '>>', $STORAGEDIR . $form{'filename'}) or die "Cannot open $STORAGEDIR$form{'filename'}: $!";
print $out join("\t", @values), "\n";
close($out);
print "Location: $form{'success'}\n\n";
